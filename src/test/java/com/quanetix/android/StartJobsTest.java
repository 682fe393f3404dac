/*
 * Drives the app through Robolectric on a phone-sized screen, from launch to the home screen and
 * the screens it opens, and checks visible text, stored settings and started activities. Each test
 * gets a Host from Host.launch or Host.registered against the per-test server. It then acts
 * through tap, start and run, and reads the result back through texts, top and find. Settings go
 * through PropsLoader, and the lastsync value, compared before and after an action, is the tests'
 * sign that a sync ran. Offline and unreachable cases are made by clearing the shadow network info
 * or by launching against a server that has already stopped.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quanetix.android.category.Category;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** The launcher path and the home screen on a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest extends ServerTest {
	/**
	 * Robolectric's application for this test, used to reach the stored settings and to build
	 * database paths and intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced on every launch or relaunch, so reads after a relaunch go to the newest Host.
	 */
	private Host host;

	/**
	 * Looked up on every call instead of held in a field, so each read goes through
	 * PropsLoader.getProperties again.
	 */
	private PropsLoader props() {
		return PropsLoader.getProperties(app);
	}

	/**
	 * Empty when no sync has been recorded; tests only compare the value before and after an
	 * action, never its content.
	 */
	private String lastSync() {
		return props().getProperty(PropsLoader.Property.lastsync, "");
	}

	/** Stores the settings, then launches the installed app again from the launcher. */
	private void relaunch(PropsLoader.Property p, String value) throws Exception {
		// The value is saved before launching, so it is already in the stored settings when the
		// relaunched app starts.
		props().setProperty(p, value);
		props().save(app);
		host = Host.launch(server);
	}

	/** The settings drawer pulled open. */
	private void openDrawer() throws Exception {
		((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// The drawer opens without animation, and the run afterwards lets its follow-up work
		// happen before a test reads it.
		host.run(3000);
	}

	/**
	 * Opens an existing database file read-write, runs one statement and closes it; a bad path or
	 * statement throws and fails the test. It is static and package-private so the tablet tests
	 * can use it too.
	 */
	static void sql(String db, String sql) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL(sql);
		d.close();
	}

	@Test
	public void newInstallShowsPreviewPage() throws Exception {
		// No settings have been stored yet, so this is the first-launch state.
		host = Host.launch(server);
		assertTrue(host.top() instanceof MainActivity);
		// texts() is also passed as the message, so a failure shows the whole screen; the expected
		// string lists texts in screen order, each followed by a newline.
		assertTrue(host.texts(), host.texts().startsWith("Preview Quanetix Medical Reference for free, or sign in if you already have an account."
				+ "\nPreview\nFull access, one year ($49.99)\nSign in\n"));
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void previewGetsItsCategoryWithBuyRowsAndBuyOpensNoStore() throws Exception {
		host = Host.launch(server);
		host.tap("Preview");
		// A long run, so the preview's category download can finish before the checks.
		host.run(120000);
		assertTrue(host.top() instanceof MainActivity);
		// Preview status is 1 after choosing Preview, against 3 for a signed-in account as set in
		// storedKeyWithoutCategoriesSyncs.
		assertEquals(1, props().getPreviewStatus());
		assertTrue(host.texts(), host.texts().contains("Drug Handbook\nNEW\nMEDLINE\n"));
		assertTrue(host.texts(), host.texts().contains("History\nFull access, one year ($49.99)\n"));
		host.tap("Drug Handbook");
		assertTrue(host.texts(), host.texts().contains("Full access, one year ($49.99)"));
		host.tap("Full access, one year ($49.99)");
		assertTrue(host.top() instanceof MainActivity);
		// Billing is unavailable here, so the store can't open and the whole screen is just the
		// error dialog and its OK button.
		assertEquals("The store could not be opened. Billing is not available on this device.\nOK\n", host.texts());
	}

	/** The licence check at launch fails here (the server's device-bound licence doesn't decode): sync, then home, no splash. */
	@Test
	public void registeredAppSyncsThenOpensHome() throws Exception {
		// Host.registered leaves a registered install, and the resource with ID 20001 must be of
		// type LIC before the relaunch.
		host = Host.registered(server);
		assertEquals("LIC", ResourceDB.getResourceDB(app).getResourceByID(app, 20001).getType());
		String synced = lastSync();
		host = Host.launch(server);
		assertTrue(host.top() instanceof MainActivity);
		// Comparing against the value read before the relaunch proves that the launch ran a new
		// sync.
		assertNotEquals("synced again", synced, lastSync());
		ListView lv = host.top().findViewById(R.id.cats_lv);
		StringBuilder names = new StringBuilder();
		// Rows that aren't a Category add nothing, so the expected string holds only category
		// names in list order, each followed by a comma.
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			names.append(o instanceof Category ? ((Category) o).getName() + "," : "");
		}
		assertEquals("Favorites,Notes,Drug Handbook,Clinical Guide,MEDLINE,Drug Interactions,Flashcards,For You,"
				+ "My Journals,Practice Exams,History,", names.toString());
	}

	@Test
	public void storedKeyWithoutCategoriesSyncs() throws Exception {
		PropsLoader p = props();
		// A customer key, signed-in status 3 and donesyncing true are stored without any category
		// data, so the launch must sync to fill the home screen; the account email then comes from
		// the server's answer.
		p.setCustomerKey(app, "8a00-0c11-5e72");
		p.setPreviewStatus(3); // signed in
		p.setProperty(PropsLoader.Property.donesyncing, "true");
		p.save(app);
		host = Host.launch(server);
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.texts(), host.texts().contains("Drug Handbook"));
		assertEquals("kim.ray@example.org", props().getProperty(PropsLoader.Property.acct_info_email, ""));
	}

	@Test
	public void unfinishedSyncResumesAtLaunch() throws Exception {
		host = Host.registered(server);
		// Clearing lastsync and marking syncing true leave the state of a sync that never
		// finished.
		props().setProperty(PropsLoader.Property.lastsync, "");
		relaunch(PropsLoader.Property.syncing, "true");
		assertNotEquals("resumed sync", "", lastSync());
		// The default is also "false", so this passes whether the flag was reset to false or
		// removed.
		assertEquals("false", props().getProperty(PropsLoader.Property.syncing, "false"));
		assertTrue(host.texts(), host.texts().contains("Drug Handbook"));
	}

	@Test
	public void openCategoryFromHome() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook");
		assertTrue(host.top() instanceof IndexActivity);
		// The opened IndexActivity carries the chosen Category as its "category" parcelable extra.
		assertEquals("Drug Handbook", ((Category) host.top().getIntent().getParcelableExtra("category")).getName());
		assertTrue(host.texts(), host.texts().contains("Drugs A-Z"));
	}

	@Test
	public void categoryStillDownloadingGivesToast() throws Exception {
		host = Host.registered(server);
		// its download was cut off, and the server can't be reached now
		sql(UBActivity.getDataDir(app) + "cats.db", "UPDATE cat_info SET status = 0, current_version = 0 WHERE catcode = 9002");
		// Starting a server and stopping it at once yields a base URL whose port no longer
		// answers, so the launch can't resume the download.
		StubServer gone = StubServer.start(0);
		gone.stop();
		host = Host.launch(gone);
		assertTrue(host.texts(), host.texts().contains("Clinical Guide\nUPDATING"));
		host.tap("Clinical Guide");
		// The tap only shows a toast, and home stays on top.
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("Please wait until downloading completes.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsDrawerUpdatesContent() throws Exception {
		host = Host.registered(server);
		ListView drawer = host.top().findViewById(R.id.left_drawer);
		StringBuilder items = new StringBuilder();
		// Starting at 1 and stopping before the last position leaves the first and last drawer
		// rows out of the titles.
		for (int i = 1; i < drawer.getCount() - 1; i++) {
			items.append(((NavDrawerItem) drawer.getItemAtPosition(i)).getTitle()).append(',');
		}
		assertEquals("QUANETIX,Update content,Manage content,Get support,Give feedback,Rate this app,QUANETIX,About us,"
				+ "All our apps,", items.toString());
		// The signed-in row is filled in when the drawer opens for the first time.
		openDrawer(); // its first opening
		assertNotNull(Host.find(drawer, "Signed in as Ann Lee"));
		String synced = lastSync();
		// Position 2 is Update content, because position 1 holds the first heading row; position 4
		// below is Get support.
		drawer.performItemClick(null, 2, 2);
		host.run(60000);
		assertNotEquals(synced, lastSync());
		drawer.performItemClick(null, 4, 4);
		host.run(3000);
		WebView page = Host.find(host.screen(), WebView.class);
		// The support page is loaded from the test server's base URL, with app, pl and ck query
		// parameters.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getBaseUrl() + "apis/support?app=ubub_an_2.7.58&pl=an&ck="));
	}

	@Test
	public void drawerShowsTheAccountArrivingAfterItsRows() throws Exception {
		host = Host.registered(server);
		// The relaunch clears the stored username, and the hand-made updateAccountInfo call then
		// plays the sync's reply arriving after the drawer's rows are already drawn.
		relaunch(PropsLoader.Property.acct_info_username, "");
		UBActivity.updateAccountInfo(app, null); // the sync's request, answered after the drawer's rows were drawn
		host.run(60000);
		assertTrue(host.top() instanceof MainActivity);
		openDrawer();
		// Opened after that reply, the drawer must still show the signed-in row.
		assertNotNull(host.texts(), host.find("Signed in as Ann Lee"));
	}

	@Test
	public void drawerUpdateOfflineOnlyTells() throws Exception {
		host = Host.registered(server);
		Activity home = host.top();
		// With no active network info, the app treats itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openDrawer();
		host.tap("Update content");
		assertTrue(host.texts(), host.texts().contains(app.getString(R.string.no_connection_message)));
		host.tap("OK");
		// OK only closes the dialog; the same home activity stays on top and isn't finishing.
		assertSame(home, host.top());
		assertFalse(home.isFinishing());
	}

	@Test
	public void searchWidgetOpensSearch() throws Exception {
		host = Host.registered(server);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Creates a search widget from SearchWidgetProvider and its layout and takes the widget's
		// view, so the test can tap its image button as a user would.
		View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(SearchWidgetProvider.class, R.layout.search_widget_rl));
		Host.tap(Host.find(widget, ImageButton.class));
		host.run(60000);
		assertTrue(host.top() instanceof SearchActivity);
		// The widget_search extra marks that SearchActivity was started from the widget.
		assertTrue(host.top().getIntent().getBooleanExtra(UBActivity.IntentExtraField.widget_search.name(), false));
	}

	@Test
	public void olderBuildShowsUpdateAppWithBadge() throws Exception {
		// The installed versionName is set to 2.7.50 before registration, so the app runs as an
		// older build.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.7.50";
		host = Host.registered(server);
		host.tap("Drug Handbook");
		// Finishing the category screen brings home back on top, and the drawer is read from
		// there.
		host.top().finish();
		host.run(5000);
		ListView drawer = host.top().findViewById(R.id.left_drawer);
		// Position 2, which reads Update content in the settingsDrawerUpdatesContent test, now
		// reads Update the app.
		assertEquals("Update the app", ((NavDrawerItem) drawer.getItemAtPosition(2)).getTitle());
		// the toggle's icon wears a red badge
		Drawable icon = NavDrawer.mDrawerToggle.getDrawerArrowDrawable();
		// The toggle's icon is drawn into a 48 by 48 bitmap, and pixel (27, 12), right of centre
		// near the top, must be pure red from the badge.
		Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, 48, 48);
		icon.draw(new Canvas(b));
		assertEquals(Color.RED, b.getPixel(27, 12));
	}

	@Test
	public void pullToRefreshUpdates() throws Exception {
		host = Host.registered(server);
		String synced = lastSync();
		((MainActivity) host.top()).onRefresh();
		host.run(60000);
		assertNotEquals(synced, lastSync());
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void pullToRefreshWhileUpdatingOrOfflineOnlyTells() throws Exception {
		host = Host.registered(server);
		MainActivity home = (MainActivity) host.top();
		// While cats_updating is true, a refresh only shows the still-updating toast; the flag is
		// cleared again so that the offline case reaches the connection check.
		props().setProperty(PropsLoader.Property.cats_updating, "true");
		home.onRefresh();
		host.run(3000);
		assertEquals(app.getString(R.string.still_updating_message), ShadowToast.getTextOfLatestToast());
		props().setProperty(PropsLoader.Property.cats_updating, "false");
		// Offline, the refresh shows the no-connection dialog, and home stays on top.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.onRefresh();
		host.run(3000);
		assertTrue(host.texts(), host.texts().contains(app.getString(R.string.no_connection_message)));
		assertSame(home, host.top());
	}

	@Test
	public void imageLinkOpensImageViewer() throws Exception {
		host = Host.registered(server);
		// Taps each text in turn: the category, its index entry, then the topic.
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		WebView topic = host.top().findViewById(R.id.wv);
		// Follows a cat: link from the topic page as if it were tapped.
		host.link(topic, "cat:9001-aspirin.png");
		assertTrue(host.top() instanceof ImageActivity);
		String page = shadowOf((WebView) host.top().findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
		String file = page.replaceAll(".*src=\"file://([^\"]*)\".*", "$1");
		assertTrue(page, file.endsWith("9001-aspirin.png") && new File(file).length() > 0);
	}

	@Test
	public void appLinkOpensTopicAboveHome() throws Exception {
		host = Host.registered(server);
		Activity home = host.top();
		// An app-link view intent, sent straight to AppLinkHandlerActivity.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/view/x/1001")).setClass(app, AppLinkHandlerActivity.class));
		host.run(20000);
		assertTrue(host.top() instanceof RecordActivity);
		assertTrue(host.texts(), host.texts().contains("Aspirin"));
		host.top().finish();
		host.run(5000);
		assertTrue(host.top() instanceof MainActivity);
		// After the topic finishes, a new MainActivity is under it, not the home the test started
		// from.
		assertNotSame(home, host.top());
	}

	@Test
	public void appLinkOutsideTheContentGoesToBrowser() throws Exception {
		host = Host.registered(server);
		// Three links that the handler must not open in the app.
		for (String link : new String[] { "view/x/9999", "view/x/abc", "view/1001" }) {
			host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/" + link)).setClass(app, AppLinkHandlerActivity.class));
			Intent browser = shadowOf(app).getNextStartedActivity();
			// Each must go out as an intent whose selector has the browser category, carrying the
			// same URL unchanged.
			assertTrue(link, browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
			assertEquals(link, "https://www.vendor.example/" + link, browser.getDataString());
		}
	}

	@Test
	public void notificationTapsUpdateOrOpenForYou() throws Exception {
		host = Host.registered(server);
		String synced = lastSync();
		// The SYNC action runs an update, after which doSync is cleared and notifLaunched is set.
		host.start(new Intent("SYNC").setClass(app, NotifActivity.class));
		host.run(60000);
		assertNotEquals(synced, lastSync());
		assertFalse(props().getDoSync());
		assertTrue(props().getNotifLaunched());

		// a "For You" notification opens the For You feed
		host.start(new Intent("FORU").setClass(app, NotifActivity.class));
		host.run(5000);
		assertTrue(host.top() instanceof MedlineActivity);
		assertTrue(host.texts(), host.texts().contains("For You (15)"));
		// openForuFeed is false once the feed has opened.
		assertFalse(props().getOpenForuFeed());
	}
}
