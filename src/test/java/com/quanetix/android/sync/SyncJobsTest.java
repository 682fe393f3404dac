/*
 * Exercises the app end to end under Robolectric, driving its screens through Host against the
 * StubServer that ServerTest holds as server, then checking what the device stored against what
 * the server holds. onServer reaches into the server's private JDBC connection, and onDevice opens
 * a device SQLite file read-only. Both flatten rows to the same "a|b\n" text, so results from
 * either side can be compared with assertEquals. Tests that depend on settings write them through
 * PropsLoader and save before launching, because the launch reads them. Two tests rename a served
 * category file so the server cannot send it, then rename it back before relaunching.
 */
package com.quanetix.android.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quanetix.android.CentralsSignIn;
import com.quanetix.android.Host;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.ServerTest;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Sign-in, sync and category download, run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest extends ServerTest {
	/**
	 * The Robolectric application shared by every test for settings, string resources and data
	 * paths.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs sql on the server's own data; the rows as "a|b", one a line. */
	private String onServer(String sql, Object... args) throws Exception {
		// Reflection on StubServer's private db field; this depends on that field holding a
		// java.sql.Connection and throws NoSuchFieldException if the field is renamed.
		Field f = StubServer.class.getDeclaredField("db");
		f.setAccessible(true);
		PreparedStatement ps = ((Connection) f.get(server)).prepareStatement(sql);
		// JDBC parameters are 1-based, so args[0] binds the first question mark.
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		StringBuilder sb = new StringBuilder();
		// execute returns true only when a result set comes back, so UPDATE and DELETE statements
		// return "" and one helper serves both reads and writes.
		if (ps.execute())
			try (ResultSet r = ps.getResultSet()) {
				int n = r.getMetaData().getColumnCount();
				while (r.next())
					for (int i = 1; i <= n; i++)
						sb.append(r.getString(i)).append(i < n ? "|" : "\n");
			}
		return sb.toString();
	}

	/** A file the server sends. */
	private File served(String path) throws Exception {
		// The path is resolved against the server's private workDir field, and the returned File
		// need not exist yet.
		Field f = StubServer.class.getDeclaredField("workDir");
		f.setAccessible(true);
		return new File((File) f.get(server), path);
	}

	/** The rows of a query on a database of the device, as onServer. */
	private static String onDevice(String path, String sql) {
		// The database is opened read-only so a check cannot alter the device's data; opening
		// fails if the file is absent.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		// The cursor closes through try-with-resources before the database is closed below.
		try (Cursor c = d.rawQuery(sql, null)) {
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(c.getString(i)).append(i < c.getColumnCount() - 1 ? "|" : "\n");
		}
		d.close();
		return sb.toString();
	}

	private String data(String name) {
		// The name is appended with no separator added, so data("res.db") is the data-directory
		// string directly followed by res.db.
		return UBActivity.getDataDir(app) + name;
	}

	/**
	 * Depth-first walk that visits v before its children, in child order, and collects matches
	 * into out, which is also returned; views that are not groups contribute only themselves.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			views(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/**
	 * Idling the main looper after setText lets text listeners run, so the register button's state
	 * and the error text are current when asserted.
	 */
	private static void type(View form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app started again, past its splash screen. */
	private Host relaunch() throws Exception {
		// The launch is followed by a run long enough to get past the splash screen before the
		// test continues.
		Host host = Host.launch(server);
		host.run(60000);
		return host;
	}

	@Test
	public void registrationSendsTheUserAndTheKeyComesBack() throws Exception {
		Host host = Host.launch(server);
		host.tap("Sign in");
		View form = host.screen();
		View register = form.findViewById(R.id.register_b);
		type(form, R.id.first_name_et, "Ann");
		type(form, R.id.last_name_et, "Lee");
		type(form, R.id.email_et, "ann.lee@example.org");
		// With names and a valid e-mail filled in, the button stays disabled until a profession is
		// chosen.
		assertFalse("no profession", register.isEnabled());
		((Spinner) form.findViewById(R.id.profession_sp)).setSelection(2); // Nurse practitioner
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(register.isEnabled());
		// An address without @ disables the button again.
		type(form, R.id.email_et, "ann.lee.example.org");
		assertFalse("no @", register.isEnabled());
		type(form, R.id.email_et, "ann.lee@example.org");
		type(form, R.id.first_name_et, "");
		assertFalse("empty name", register.isEnabled());
		// A name containing < disables the button and sets the error text checked next.
		type(form, R.id.first_name_et, "Ann<");
		assertFalse(register.isEnabled());
		assertEquals("< is not allowed in a name.", ((TextView) form.findViewById(R.id.login_error_tv)).getText().toString());
		type(form, R.id.first_name_et, "Ann");
		host.tap("Register");
		// The run must cover both the registration request and the sync that follows it.
		host.run(120000);

		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.texts(), host.texts().contains("Drug Handbook\nNEW\nClinical Guide\nNEW\n"));
		// The server must hold the typed names and profession code np for the key the app saved,
		// so both sides agree on the account.
		String key = PropsLoader.getProperties(app).getCustomerKey();
		assertEquals("Ann|Lee|np\n", onServer("SELECT first_name, last_name, profession FROM users WHERE customer_key = ? AND email = ?",
				key, "ann.lee@example.org"));
	}

	@Test
	public void registrationRefusedShowsTheReason() throws Exception {
		Host host = Host.launch(server);
		host.tap("Sign in");
		host.register("Sam Park", "sam.park@example.org", "Physician"); // an account with a password
		host.run(20000);
		View form = host.screen();
		TextView error = form.findViewById(R.id.login_error_tv);
		assertEquals("An account with this e-mail address already exists. Please sign in with your password.", error.getText().toString());
		// After the refusal the button is enabled again, so the user can retry.
		assertTrue(form.findViewById(R.id.register_b).isEnabled());
		// With the server stopped, the second attempt gets no answer; the app shows
		// error_zero_length_msg, stays on SyncActivity and keeps an empty customer key.
		server.stop();
		host.register("Sam Park", "sam.p@example.org", "Physician");
		host.run(20000);
		assertEquals(app.getString(R.string.error_zero_length_msg), error.getText().toString());
		assertTrue(host.top() instanceof SyncActivity);
		assertEquals("", PropsLoader.getProperties(app).getCustomerKey());
	}

	@Test
	public void fullSyncShowsItsProgressAndBringsEverythingDown() throws Exception {
		// a form answer kept as RecordActivity keeps it
		new KeepDB().storeEntryInDB(app, new KeepRec("http://127.0.0.1/cme?q1=b&message=Thanks", 7, "quiz", null), false);
		Host host = Host.launch(server);
		host.tap("Sign in");
		host.register("Lee Chen", "lee.chen@example.org", "Pharmacist"); // a returning user
		// The phase text and progress bar are taken from the sync screen now, because once the run
		// ends the top activity is MainActivity.
		TextView phase = host.top().findViewById(R.id.sync_phase_text_view);
		ProgressBar bar = host.top().findViewById(R.id.sync_prog_bar);
		host.run(120000);
		// After the run the last phase text remains and the bar is at 100.
		assertEquals("Updating your subscriptions…", phase.getText().toString());
		assertEquals(100, bar.getProgress());
		assertTrue(host.top() instanceof MainActivity);
		String key = PropsLoader.getProperties(app).getCustomerKey();
		// The returning account receives its existing key from the server.
		assertEquals("0f1e-2d3c-4b5a", key);
		// Counts are compared rather than fixed numbers, so the check follows whatever data the
		// server holds.
		assertEquals(onServer("SELECT count(*) FROM resources"),
				onDevice(data("res.db"), "SELECT count(*) FROM resources"));
		assertEquals(onServer("SELECT catcode, name FROM categories ORDER BY catcode"),
				onDevice(data("cats.db"), "SELECT catcode, name FROM cats ORDER BY catcode"));
		FavoritesDB favorites = FavoritesDB.getInstance(app);
		// The favorites are refreshed so the list reflects what the sync wrote.
		favorites.refresh();
		assertEquals(1, favorites.getList().size());
		assertEquals("Warfarin", favorites.getList().get(0).getRecord().getTitle(app));
		assertEquals("Recheck in two weeks.", NotesDB.getInstance(app).getAllNotes(app, true).get(0).getNote());
		assertTrue(onDevice(data("Flashcards.db"), "SELECT name FROM sqlite_master").contains("decks\n"));
		// The kept entry stored before sign-in must reach the server with its url, ui and ui_name,
		// and the next check shows the device's KEEP_TABLE emptied.
		assertEquals("http://127.0.0.1/cme?q1=b&message=Thanks|7|quiz\n",
				onServer("SELECT url, ui, ui_name FROM kept WHERE customer_key = ?", key));
		assertEquals("0\n", onDevice(app.getDatabasePath("keep.db").getPath(), "SELECT count(*) FROM KEEP_TABLE"));
		// The Firebase token is registered under the new key.
		assertEquals(FirebaseInstanceId.getInstance().getToken() + "\n", onServer("SELECT token FROM push_tokens WHERE customer_key = ?", key));
	}

	@Test
	public void categoriesDownloadInTheBackgroundEachWithItsProgress() throws Exception {
		// The .aside copy keeps the file so it can be restored later.
		File file = served("categories/9002.db"), aside = new File(file.getPath() + ".aside");
		assertTrue(file.renameTo(aside)); // the server can't send 9002 for now
		Host host = Host.registered(server);
		// texts() joins the screen's text one per line, so each category name is followed by its
		// status label; 9002 shows UPDATING while it is missing.
		assertTrue(host.texts(), host.texts().contains("Drug Handbook\nNEW\nClinical Guide\nUPDATING\n"));
		host.tap("Clinical Guide");
		// Tapping a category that is still downloading only shows a toast and leaves the home
		// screen in place.
		assertEquals("Please wait until downloading completes.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof MainActivity);
		// Versions are recorded for 9001, 9003 and 9004 but not for 9002.
		assertEquals("9001|1\n9003|1\n9004|1\n", onDevice(data("versions.db"), "SELECT extra, version FROM versions ORDER BY extra"));
		// started again with nothing to download, the update ends
		host = relaunch();
		// The label still reads UPDATING while the cats_updating setting is already "false".
		assertTrue(host.texts().contains("Clinical Guide\nUPDATING\n"));
		assertEquals("false", PropsLoader.getProperties(app).getProperty(PropsLoader.Property.cats_updating, ""));
		// then it downloads and installs it
		assertTrue(aside.renameTo(file));
		host = relaunch();
		// The relaunch with the file back installs 9002, so its label becomes NEW.
		assertTrue(host.texts(), host.texts().contains("Clinical Guide\nNEW\n"));
		assertEquals("9001|1\n9002|1\n9003|1\n9004|1\n", onDevice(data("versions.db"), "SELECT extra, version FROM versions ORDER BY extra"));
		// cat_info records version 1 with status 2 for the installed category.
		assertEquals("1|2\n", onDevice(data("cats.db"), "SELECT current_version, status FROM cat_info WHERE catcode = 9002"));
		host.tap("Clinical Guide");
		// On this layout, opening a category leads to IndexActivity.
		assertTrue(host.top() instanceof IndexActivity);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
	public void categoriesDownloadOnATablet() throws Exception {
		File file = served("categories/9002.db"), aside = new File(file.getPath() + ".aside");
		assertTrue(file.renameTo(aside));
		Host host = Host.registered(server);
		View name = host.find("Clinical Guide");
		// The progress bar is searched among the name label's siblings through its parent; get(0)
		// throws if there is none, and the bar must be shown.
		assertTrue(views((View) name.getParent(), ProgressBar.class, new ArrayList<ProgressBar>()).get(0).isShown());
		host.tap("Clinical Guide");
		assertEquals("Please wait until downloading completes.", ShadowToast.getTextOfLatestToast());
		assertTrue(aside.renameTo(file));
		host = relaunch();
		// In the tablet layout the NEW label comes before the category name.
		assertTrue(host.texts(), host.texts().contains("NEW\nClinical Guide\n"));
		host.tap("Clinical Guide");
		// The tablet opens a category in IndexAndRecActivity instead of IndexActivity.
		assertTrue(host.top() instanceof IndexAndRecActivity);
	}

	@Test
	public void updateReminderBringsNewCategoryVersions() throws Exception {
		Host host = Host.registered(server);
		// Raising 9002's version on the server is what the update must bring down.
		onServer("UPDATE categories SET version = 2 WHERE catcode = ?", 9002);
		onServer("DELETE FROM categories WHERE catcode = ?", 9004); // no longer subscribed
		PropsLoader props = PropsLoader.getProperties(app);
		// The last sync is set 31 days back in milliseconds; 31*24*3600*1000 is 2,678,400,000,
		// which exceeds int range, hence the long literal.
		props.setProperty(PropsLoader.Property.lastsync, "" + (System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		props.save(app);
		// a launch syncs first (the licence check fails), so the reminder shows on a home screen made again
		host.top().recreate();
		host.run(5000);
		// The screen holds exactly the reminder message and its two buttons.
		assertEquals(app.getString(R.string.you_should_sync_message) + "\nLater\nUpdate\n", host.texts());
		host.tap("Update");
		host.run(120000);
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.texts(), host.texts().contains("Clinical Guide\nUPDATED\n"));
		// After the update, 9002 is at version 2 and the unsubscribed 9004 has no versions row.
		assertEquals("9001|1\n9002|2\n9003|1\n", onDevice(data("versions.db"), "SELECT extra, version FROM versions ORDER BY extra"));
		assertEquals("9001|1|2\n9002|2|2\n9003|1|2\n", onDevice(data("cats.db"), "SELECT catcode, current_version, status FROM cat_info ORDER BY catcode"));
		// The dropped category's database file is deleted from the device.
		assertFalse(new File(data("9004.db")).exists());
	}

	/** The account page in the web view: it loads url, then its script hands the app its text. */
	private static void page(Host host, WebView wv, String url, String text) throws Exception {
		// The client is the one the app installed on the web view.
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Robolectric loads no real pages, so the start and finish callbacks are called by hand.
		client.onPageStarted(wv, url, null);
		client.onPageFinished(wv, url);
		// The app answers a finished page by loading a javascript: url that calls processHTML, and
		// the test then calls that interface directly with the page text.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:window.Android.processHTML("));
		((FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("Android")).processHTML(text);
		host.run(120000);
	}

	@Test
	public void accountPagesSignInWithThePassword() throws Exception {
		PropsLoader props = PropsLoader.getProperties(app);
		// The sign-in method must be saved before launch, because the launch reads it.
		props.setProperty(PropsLoader.Property.login_method, "username_password");
		props.save(app);
		Host host = Host.launch(server);
		host.tap("Sign in");
		// Sign-in first shows a two-choice screen.
		assertEquals("Sign in\nCreate account\n", host.texts());
		// The wrong password runs first so the error path is checked before the successful sign-in
		// on the same screen.
		for (String pw : new String[] { "wrong", "sample-pass" }) {
			host.tap("Sign in");
			WebView wv = views(host.screen(), WebView.class, new ArrayList<WebView>()).get(0);
			String url = shadowOf(wv).getLastLoadedUrl();
			// This flow loads the sign-in page with no query string.
			assertEquals(server.getBaseUrl() + "apis/account-signin", url);
			page(host, wv, url, "Sign in\nE-mail\nPassword"); // the form, shown
			assertEquals(View.VISIBLE, wv.getVisibility());
			url += "?pid=&em=sam.park%40example.org&pw=" + pw; // the form sent
			// Host.fetched gets the server's answer to the sent form, which is fed back as the
			// page text.
			page(host, wv, url, Host.fetched(url));
			if (pw.equals("wrong")) {
				// A wrong password gives an error dialog, and dismissing it returns to the two
				// choices.
				assertEquals("The e-mail address or password is not right.\nOK\n", host.texts());
				host.tap("OK");
				assertEquals("Sign in\nCreate account\n", host.texts());
			}
		}
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("5a11-9c2e-7d40", PropsLoader.getProperties(app).getCustomerKey());
		int signInForms = 0; // the sign-in screen, done once the sync it opened is, shows no form again
		for (Dialog d : ShadowDialog.getShownDialogs())
			signInForms += Host.find(d.getWindow().getDecorView(), CentralsSignIn.class) != null ? 1 : 0;
		assertEquals(1, signInForms);
	}

	@Test
	public void previewPageSignInOpensTheAccountWebPage() throws Exception {
		PropsLoader props = PropsLoader.getProperties(app);
		props.setProperty(PropsLoader.Property.login_method, "web"); // none of the native forms
		props.save(app);
		Host host = Host.launch(server);
		host.tap("Sign in");
		WebView wv = views(host.screen(), WebView.class, new ArrayList<WebView>()).get(0);
		String url = shadowOf(wv).getLastLoadedUrl();
		// Unlike the password flow, this url already carries ?pid=, so the sent fields are
		// appended with &.
		assertEquals(server.getBaseUrl() + "apis/account-signin?pid=", url);
		page(host, wv, url, Host.fetched(url)); // the form, shown
		assertEquals(View.VISIBLE, wv.getVisibility());
		for (String pw : new String[] { "wrong", "sample-pass" }) {
			String sent = url + "&em=sam.park%40example.org&pw=" + pw; // the form sent
			page(host, wv, sent, Host.fetched(sent));
			if (pw.equals("wrong")) {
				assertEquals("The e-mail address or password is not right.\nOK\n", host.texts());
				host.tap("OK");
			}
		}
		assertTrue(host.top() instanceof MainActivity);
		// The sync that follows sign-in leaves both categories marked NEW.
		assertTrue(host.texts(), host.texts().contains("Drug Handbook\nNEW\nClinical Guide\nNEW\n"));
		assertEquals("5a11-9c2e-7d40", PropsLoader.getProperties(app).getCustomerKey());
	}

	@Test
	public void inactivePurchasedKeyOpensTheActivationPageWhichRefusesAKey() throws Exception {
		// what a purchase answer with an inactive key leaves
		String url = server.getBaseUrl() + "apis/activate-account?akey=3c4d-5e6f-7a8b";
		PropsLoader props = PropsLoader.getProperties(app);
		// The key, preview status 2 and activation url together recreate the state a purchase with
		// an inactive key leaves.
		props.setCustomerKey(app, "3c4d-5e6f-7a8b");
		props.setPreviewStatus(2);
		props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, url);
		props.save(app);
		Host host = Host.launch(server);
		// Launching in this state opens the web view on the activation url at once.
		WebView wv = views(host.screen(), WebView.class, new ArrayList<WebView>()).get(0);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		page(host, wv, url, Host.fetched(url)); // the form, shown
		url += "&code=9d8c-7b6a-5f4e"; // a key typed and sent
		String refusal = Host.fetched(url);
		// The server's answer to the typed key must contain the refusal text, which the assertion
		// prints on failure.
		assertTrue(refusal, refusal.contains("This key cannot be activated."));
		page(host, wv, url, refusal);
		assertEquals(View.VISIBLE, wv.getVisibility()); // the refusal shown in the dialog
		// The web view is still part of the current screen, so the activation dialog stays open.
		assertSame(wv.getRootView(), host.screen());
		// The refusal leaves the preview status unchanged.
		assertEquals(2, PropsLoader.getProperties(app).getPreviewStatus());
	}

	@Test
	public void pushNotificationTapOpensTheApp() throws Exception {
		Host host = Host.registered(server);
		host.top().finish(); // the app closed
		host.run(5000);
		Map<String, String> data = new HashMap<String, String>();
		data.put("title", "New content");
		data.put("message", "An update is ready.");
		data.put("action", "SYNC");
		// The service is built and created, then given the message directly, as delivery from
		// Firebase would.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		// Looks up the notification the service posted under id 14 and checks its title and text.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(14);
		assertEquals("New content", shadowOf(n).getContentTitle());
		assertEquals("An update is ready.", shadowOf(n).getContentText());
		// The tap is simulated by starting the intent saved in the notification's content
		// PendingIntent.
		host.start(shadowOf(n.contentIntent).getSavedIntent()); // the tap
		host.run(120000);
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.texts().contains("Drug Handbook"));
		// Opening from the notification is recorded in the settings.
		assertTrue(PropsLoader.getProperties(app).getNotifLaunched());
	}

	@Test
	public void openingATopicCountsItsUse() throws Exception {
		Host host = Host.registered(server);
		// The taps go from category to list to topic in order.
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		assertTrue(host.top() instanceof RecordActivity);
		String stats = app.getDatabasePath("stats.db").getPath();
		// Opening the topic once leaves a single counter row with count 1.
		assertEquals("9001|1001|1\n", onDevice(stats, "SELECT catCode, recCode, recCount FROM REC_CODE_TABLE"));
		// the next sync sends the counts (and the searches') and empties the device's
		host.back();
		((UBActivity) host.top()).onRefresh(); // pulled on the index
		// The pull-to-refresh sync needs this run to finish before the server is checked.
		host.run(60000);
		// The server receives the topic's count and a second row with catcode 10000, both under
		// creator ubub.
		assertEquals("9001|1001|1\n10000|0|0\n", onServer("SELECT catcode, reccode, count FROM counters WHERE creator_id = 'ubub' ORDER BY catcode"));
		// An empty string means the device table has no rows left after the upload.
		assertEquals("", onDevice(stats, "SELECT * FROM REC_CODE_TABLE"));
	}

	@Test
	public void offlineFirstRunSaysSo() throws Exception {
		// With no active network info the device appears offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host host = Host.launch(server);
		assertTrue(host.top() instanceof MainActivity); // the preview page's own check
		// The offline message dialog is the only text on the screen.
		assertEquals(app.getString(R.string.no_connection_title) + "\n" + app.getString(R.string.no_connection_message) + "\nOK\n", host.texts());
	}
}
