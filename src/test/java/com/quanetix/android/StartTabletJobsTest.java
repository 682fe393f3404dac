/*
 * Runs home-screen checks at a landscape tablet size set by the class's Config. At this size
 * categories and app links open in IndexAndRecActivity, and home adds saved items and a messages
 * view. Each test gets a Host against the per-test server, as StartJobsTest does, and reuses that
 * class's sql helper to edit the category database. Expected text orders differ from the phone's;
 * for example, NEW can come before a category name.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.quanetix.android.category.Category;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The home screen on a tablet, where it differs from the phone's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class StartTabletJobsTest extends ServerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Test
	public void homeShowsCategoryRowSavablesAndMessages() throws Exception {
		host = Host.registered(server);
		assertTrue(host.texts(), host.texts().contains("Drug Handbook\nNEW\nClinical Guide\nMEDLINE\n"));
		assertTrue(host.texts(), host.texts().contains("Practice Exams\nFavorites\nRecent\nNotes\nNo favorites yet\n"));
		WebView messages = host.top().findViewById(R.id.app_info_wv);
		assertEquals(View.VISIBLE, messages.getVisibility());
		// The messages view is visible, and its loaded HTML includes the Welcome heading.
		assertTrue(shadowOf(messages).getLastLoadDataWithBaseURL().data.contains("<h4>Welcome</h4>"));
	}

	@Test
	public void openCategoryThenHomeButton() throws Exception {
		host = Host.registered(server);
		host.tap("Clinical Guide");
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertEquals("Clinical Guide", ((Category) host.top().getIntent().getParcelableExtra("category")).getName());
		// The home_button menu item returns to MainActivity, and the category just opened no
		// longer carries NEW.
		host.menu(R.id.home_button);
		assertTrue(host.top() instanceof MainActivity);
		assertFalse(host.texts(), host.texts().contains("Clinical Guide\nNEW"));
	}

	@Test
	public void titleIconUpdates() throws Exception {
		host = Host.registered(server);
		PropsLoader props = PropsLoader.getProperties(app);
		// Clearing lastsync lets the later check tell that the title icon's click ran a sync.
		props.setProperty(PropsLoader.Property.lastsync, "");
		host.top().findViewById(R.id.title_icon).performClick();
		host.run(60000);
		assertNotEquals("", props.getProperty(PropsLoader.Property.lastsync, ""));
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void categoryStillDownloadingGivesToast() throws Exception {
		host = Host.registered(server);
		// The same unfinished-download setup as the phone test, with Clinical Guide left as a
		// cut-off download.
		StartJobsTest.sql(UBActivity.getDataDir(app) + "cats.db", "UPDATE cat_info SET status = 0, current_version = 0 WHERE catcode = 9002");
		// Started then stopped, so the relaunch finds no server to finish the download.
		StubServer gone = StubServer.start(0);
		gone.stop();
		host = Host.launch(gone);
		host.tap("Clinical Guide");
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("Please wait until downloading completes.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appLinkOpensTopicInSplitScreen() throws Exception {
		host = Host.registered(server);
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/view/x/2001")).setClass(app, AppLinkHandlerActivity.class));
		host.run(20000);
		// At this size an app link opens the topic beside the index in IndexAndRecActivity, not in
		// RecordActivity.
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertTrue(host.texts(), host.texts().contains("Clinical Guide\nHypertension\n"));
	}

	@Test
	public void previewGetsItsCategoryWhoseIndexBuyRowOpensNoStore() throws Exception {
		host = Host.launch(server);
		assertTrue(host.texts(), host.texts().contains("Preview\nFull access, one year ($49.99)\nSign in\n"));
		host.tap("Preview");
		host.run(120000);
		// Here NEW comes before Drug Handbook rather than after it as on the phone.
		assertTrue(host.texts(), host.texts().contains("NEW\nDrug Handbook\nMEDLINE\n"));
		host.tap("Drug Handbook");
		assertTrue(host.top() instanceof IndexAndRecActivity);
		host.tap("Full access, one year ($49.99)");
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("The store could not be opened. Billing is not available on this device.\nOK\n", host.texts());
	}
}
