/*
 * Runs the literature features (searches, citations, favorites, tags, notes, sharing, graphs,
 * journal feeds, saved-search feeds) against the test server, mostly from the home screen of a
 * freshly registered install. Each UI test creates its own `host`, while `searchAndLinkRules`
 * calls the parsing methods directly and needs none. The helpers `openCat`, `search` and `topFrag`
 * act on `host.top()`, so they must follow a call that left the wanted screen in front. Requests
 * the app loads into WebViews are checked by URL through `url`, and `follow` plays a feed page's
 * script by calling the server directly.
 */
package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.Host;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.ServerTest;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The literature jobs, from the home screen of a registered install (phone unless marked). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MedlineJobsTest extends ServerTest {
	/**
	 * Qualifiers for a large landscape screen, where results and citations share the screen with
	 * their lists.
	 */
	private static final String TABLET = "sw720dp-w1280dp-h800dp-land";
	/**
	 * The citation title used to find its result row and to build the expected `Citation`.
	 */
	private static final String ASTHMA_RCT = "Inhaled corticosteroid step-down in well-controlled asthma: a randomized trial.";
	/**
	 * Set at the start of each UI test rather than in a shared setup, so
	 * `literatureAppSignInTabsAndJournal` can start from `Host.launch` instead of a registered
	 * install.
	 */
	private Host host;

	@Test
	public void classicSearchWithLimitLoadsMoreAndMarksSeen() throws Exception {
		host = Host.registered(server);
		openCat("MEDLINE");
		host.tap("Publication Date");
		ListView choices = Host.find(Host.dialog().getWindow().getDecorView(), ListView.class);
		// `performItemClick` takes the row's view, its position and its id; position 5 is the
		// dialog's sixth choice.
		choices.performItemClick(choices.getAdapter().getView(5, null, choices), 5, 5); // 1 Year
		search("e");
		// The heading gives the query and the total number of matches.
		assertTrue(host.texts().contains("e (25)\n"));
		RecyclerView rv = Host.find(host.top().findViewById(R.id.right_view_rl), RecyclerView.class);
		// The first page of rows; one tap on the load-more row adds ten more, from 11 to 21.
		assertEquals(11, rv.getAdapter().getItemCount());
		// Scrolling first makes the load-more row bound and on screen, so the tap can find it.
		rv.scrollToPosition(10);
		host.run(1000);
		host.tap("Load more results…");
		assertEquals(21, rv.getAdapter().getItemCount());
		rv.scrollToPosition(0);
		host.run(1000);
		host.tap(ASTHMA_RCT);
		// A citation loads the server's `ncapi` address for its id, with the customer key `ck`
		// appended.
		assertEquals(server.getBaseUrl() + "apis/ncapi/30100015?ck=" + ck(), url(topFrag()));
		assertEquals(host.top().findViewById(R.id.right_view_rl).getHeight(), topFrag().getHeight()); // over the list
		host.back();
		// After returning, the opened citation's title is drawn in the seen color.
		assertEquals(host.top().getResources().getColor(R.color.medl_seen_title_color), ((TextView) host.find(ASTHMA_RCT)).getCurrentTextColor());
		View row = (View) host.find(ASTHMA_RCT).getParent();
		row.findViewById(R.id.fulltext_tv).performClick();
		assertEquals("https://fulltext.example.org/pmc/PMC1000015", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		((View) row.getParent()).findViewById(R.id.fav_iv).performClick(); // under the row, swiped aside
		assertEquals(View.VISIBLE, row.findViewById(R.id.fav_mark_iv).getVisibility());
		// The favorite is stored in `FavoritesDB`, not only shown by the row's mark.
		assertTrue(FavoritesDB.getInstance(host.top()).containsSavable(new Citation(30100015, ASTHMA_RCT)));
	}

	@Test
	public void emptySearchSearchesNothing() throws Exception {
		host = Host.registered(server);
		openCat("MEDLINE");
		// The search button is disabled while the query is empty; the keyboard action below must
		// do nothing either.
		assertFalse(Host.find(host.top().findViewById(R.id.vp), Button.class).isEnabled());
		((EditText) host.top().findViewById(R.id.query_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's Search
		host.run(5000);
		// No fragment was pushed, so no search ran.
		assertEquals(0, ((FragmentActivity) host.top()).getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void clinicalSearchTipsAndFailures() throws Exception {
		host = Host.registered(server);
		openCat("MEDLINE");
		((ViewPager) host.top().findViewById(R.id.vp)).setCurrentItem(1);
		search("asthma");
		assertTrue(host.texts().contains("asthma (Clinical) (1)\n" + "RMR\n" + ASTHMA_RCT));
		host.menu(R.id.action_info);
		assertEquals(server.getBaseUrl() + "apis/tips/medl_searchtips?ck=" + ck(), url(Host.dialog().getWindow().getDecorView()));
		Host.dialog().dismiss();
		host.back();
		search("zzzz");
		assertTrue(host.texts().contains("No citations found."));
		host.back();
		// Once the server stops, the same search must show the connection error rather than stale
		// results.
		server.stop();
		search("asthma");
		assertTrue(host.texts().contains("Unable to contact the server."));
	}

	@Test
	public void citationFavoriteTagNoteShareThenReopened() throws Exception {
		host = Host.registered(server);
		openCat("MEDLINE");
		search("asthma");
		host.tap(ASTHMA_RCT);
		View cit = topFrag();
		Citation c = new Citation(30100015, ASTHMA_RCT);
		cit.findViewById(R.id.favorite_b).performClick();
		assertTrue(FavoritesDB.getInstance(host.top()).containsSavable(c));
		// The toast keeps the title's first 50 characters, ending in `well-controlle`, and adds
		// `...`.
		assertEquals("\"Inhaled corticosteroid step-down in well-controlle...\" added to favorites.", ShadowToast.getTextOfLatestToast());
		cit.findViewById(R.id.tag_b).performClick();
		host.run(1000);
		EditText tag = Host.dialog().findViewById(R.id.et);
		tag.setText("reading");
		// The tag is entered with the keyboard's Done and then confirmed with the dialog's
		// positive button.
		tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
		((android.support.v7.app.AlertDialog) Host.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1000);
		assertTrue(FavoritesDB.getInstance(host.top()).getIsTagged(c));
		WebView wv = cit.findViewById(R.id.wv);
		// Stands in for the page's note script, which reports the selected text in a `ubnote:`
		// alert; the app answers with the notes dialog.
		host.alert(wv, "ubnote:{\"text\":\"Step-down did not increase\",\"length\":9}");
		((EditText) Host.dialog().findViewById(R.id.et_notes)).setText("check dose");
		host.click(R.id.bt_notes_save);
		assertEquals("check dose", NotesDB.getInstance(host.top()).getNotesListByCode(host.top(), 30100015).get(0).getNote());
		// Once the citation has a saved note, its notes button becomes enabled.
		assertTrue(cit.findViewById(R.id.notes_b).isEnabled());

		// A fake plain-text `ACTION_SEND` handler, so the app's share chooser has a `Messaging`
		// entry to tap.
		ResolveInfo sms = new ResolveInfo();
		sms.nonLocalizedLabel = "Messaging";
		sms.activityInfo = new ActivityInfo();
		sms.activityInfo.packageName = sms.activityInfo.name = "com.example.sms";
		sms.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(host.top().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sms);
		cit.findViewById(R.id.share_b).performClick();
		host.run(1000);
		host.tap("Messaging");
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.sms", sent.getPackage());
		// The shared text ends with the citation's `capi` link on the test server.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(". " + server.getBaseUrl() + "apis/capi/30100015"));
		Host.dialog().dismiss();

		host.back();
		View row = (View) host.find(ASTHMA_RCT).getParent();
		assertEquals(View.VISIBLE, row.findViewById(R.id.fav_mark_iv).getVisibility());
		host.click(R.id.home_b);
		// The same citation must reopen through History, Favorites and Notes. After each one, back
		// is pressed until the home screen is in front again.
		for (String from : new String[] { "History", "Favorites", "Notes" }) {
			openCat(from);
			host.tap(ASTHMA_RCT);
			assertEquals(server.getBaseUrl() + "apis/ncapi/30100015?ck=" + ck(), url(topFrag()));
			host.click(R.id.home_b);
			while (!(host.top() instanceof MainActivity)) {
				host.back();
			}
		}
	}

	@Test
	public void grapherenceAndCitationPageLinks() throws Exception {
		host = Host.registered(server);
		openCat("MEDLINE");
		search("asthma");
		host.tap(ASTHMA_RCT);
		WebView cit = Host.find(topFrag(), WebView.class);
		host.link(cit, "viewdb://grapherence/30100015");
		View graph = topFrag();
		assertEquals(ASTHMA_RCT, ((TextView) graph.findViewById(R.id.tv)).getText().toString());
		assertEquals(server.getBaseUrl() + "apis/pmidgvo/30100015.svg?ck=" + ck(), url(graph));
		graph.findViewById(R.id.info_b).performClick();
		host.run(1000);
		assertEquals(server.getBaseUrl() + "apis/tips/graph-help?ck=" + ck(), url(Host.dialog().getWindow().getDecorView()));
		Host.dialog().dismiss();
		graph.findViewById(R.id.timeline_tv).performClick();
		// The timeline view loads the same SVG with `t=d` added.
		assertEquals(server.getBaseUrl() + "apis/pmidgvo/30100015.svg?t=d&ck=" + ck(), url(graph));
		WebView gwv = graph.findViewById(R.id.wv);
		// A `capi` link inside the graph opens that citation, loaded through `ncapi` like any
		// other.
		host.link(gwv, server.getBaseUrl() + "apis/capi/30100016");
		assertEquals(server.getBaseUrl() + "apis/ncapi/30100016?ck=" + ck(), url(topFrag()));
		host.link(cit, "searchdb://medline?id=30100017");
		assertTrue(host.texts().contains("Pulmonary rehabilitation after COPD exacerbation and readmission. (1)\n"));
		host.link(cit, "searchdb://?st=M&keywords=Kaur+J");
		assertTrue(host.texts().contains("Kaur J (1)\nRMR\n" + ASTHMA_RCT));
		host.link(cit, "web://opurl?https://fulltext.example.org/pmc/PMC1000015");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://fulltext.example.org/pmc/PMC1000015", view.getDataString());
	}

	@Test
	public void forYouAndMyJournals() throws Exception {
		host = Host.registered(server);
		openCat("For You");
		assertTrue(host.texts().contains("For You (15)\nJCC\nEarly beta-blocker titration"));
		host.back();
		assertTrue(host.top() instanceof MainActivity);
		openCat("My Journals");
		// Each followed journal shows its code, its count of new citations and its name.
		assertTrue(host.texts().contains("AIP\n2\nAnnals of Internal Practice\nJCC\n2\nJournal of Cardiac Care\n"));
		host.tap("Journal of Cardiac Care");
		assertTrue(host.texts().contains("Journal of Cardiac Care (5)\n"));
		host.back();
		// After the JCC feed was opened, its count is gone, while AIP still shows 2.
		assertTrue(host.texts().contains("AIP\n2\nAnnals of Internal Practice\nJCC\nJournal of Cardiac Care\nAdd or remove journals"));
		host.tap("Add or remove journals");
		String page = url(host.top().findViewById(R.id.right_view_rl));
		// The phone sends `pl=an`; the tablet test expects `pl=antab` for the same page.
		assertEquals(server.getBaseUrl() + "apis/journal-feeds?ck=" + ck() + "&pl=an", page);
		// Follows journal 3, which then appears in the list as RMR.
		follow(page, 3);
		host.back();
		assertTrue(host.texts().contains("Journal of Cardiac Care\nRMR\nRespiratory Medicine Reports\nAdd or remove journals"));
	}

	@Test
	public void savedSearchFeedShowsItsBadges() throws Exception {
		host = Host.registered(server);
		// a search saved on another device reaches the server's favorites
		HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "apis").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("cmd=favapi&subcmd=sync&clid=web&ck=" + ck() + "&fav0="
				+ URLEncoder.encode("MLS-364-st=M&keywords=asthma|2026-12-01 10:00:00|asthma|", "UTF-8") + "&fav1="
				+ URLEncoder.encode("MLC-364-st=C&subject=blood+pressure&category=Therapy&emphasis=Precision|2026-12-01 10:00:00|blood pressure|", "UTF-8")).getBytes());
		assertEquals(200, post.getResponseCode());
		openCat("My Journals"); // reloads the For You profile
		host.back();
		ListView cats = host.top().findViewById(R.id.cats_lv);
		assertEquals("Favorites", ((Category) cats.getItemAtPosition(1)).getName());
		// Row 1 of the home list is Favorites, and its badge counts both synced searches.
		assertEquals("2", ((TextView) cats.getAdapter().getView(1, null, cats).findViewById(R.id.badge)).getText().toString());
		openCat("Favorites");
		// Each saved search shows one new citation.
		assertTrue(host.texts().contains("1\nasthma\nSaved search\n1\nblood pressure\nSaved search"));
		host.tap("asthma"); // its feed, the search a tap away
		assertTrue(host.texts().contains("Results (3)\nRun the full search: asthma\n"));
		host.back();
		host.back();
		// Opening the asthma feed cleared its count, while blood pressure keeps its count until it
		// is opened too.
		assertTrue(host.texts().contains("Filter\nasthma\nSaved search")); // its new citations seen
		host.tap("blood pressure"); // a Clinical search's feed
		assertTrue(host.texts().contains("Results (1)\nRun the full search: blood pressure\n"));
		host.back();
		host.back();
		assertTrue(host.texts().contains("Filter\nasthma\nSaved search\nblood pressure\nSaved search"));
	}

	@Test
	public void topicLinksOpenCitationAndSearch() throws Exception {
		host = Host.registered(server);
		openCat("Clinical Guide");
		host.tap("Topics", "Hypertension");
		WebView topic = Host.find(host.screen(), WebView.class);
		host.link(topic, "viewdb://medline/30100002");
		assertEquals(server.getBaseUrl() + "apis/ncapi/30100002?ck=" + ck(), url(topFrag()));
		// Pressing back until the results pane is gone returns to the topic, whose WebView is
		// reused for the next link.
		while (host.top().findViewById(R.id.right_view_rl) != null) {
			host.back();
		}
		host.link(topic, "searchdb://?st=M&keywords=hypertension");
		assertTrue(host.texts().contains("hypertension (1)\nJCC\nHome blood pressure telemonitoring in resistant hypertension."));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletShowsSearchJournalsAndForYouBesideTheirLists() throws Exception {
		host = Host.registered(server);
		openCat("MEDLINE");
		search("asthma");
		host.tap(ASTHMA_RCT);
		assertEquals(server.getBaseUrl() + "apis/ncapi/30100015?ck=" + ck(), url(topFrag()));
		assertTrue(host.top().findViewById(R.id.query_et).isShown());
		host.click(R.id.home_b);
		openCat("For You");
		assertTrue(host.texts().contains(host.top().getString(R.string.medl_foru_info) + "\nFor You (15)\n"));
		host.click(R.id.home_b);
		openCat("My Journals");
		host.tap("Journal of Cardiac Care");
		assertTrue(host.texts().contains("Add or remove journals\nJournal of Cardiac Care (5)\n"));
		host.tap("Add or remove journals");
		View page = Host.find(host.top().findViewById(R.id.right_view_rl), WebView.class);
		assertEquals(server.getBaseUrl() + "apis/journal-feeds?ck=" + ck() + "&pl=antab", url(page));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height); // over the list
	}

	@Test
	@Config(qualifiers = TABLET)
	public void literatureAppSignInTabsAndJournal() throws Exception {
		host = Host.launch(server, "medl"); // the literature-only product, from its account page
		host.createAccount("Ben Ortiz", "ben.ortiz@example.org", "lit-pass-7");
		host.run(20000);
		assertTrue(host.texts().contains("Search\nFor You •\nJournals (2)\nProfile"));
		host.click(R.id.tab_journals_tv);
		host.tap("Add or remove journals");
		follow(url(host.screen()), 3);
		host.back();
		assertTrue(host.texts().contains("Journal of Cardiac Care\nRMR\nRespiratory Medicine Reports\nAdd or remove journals"));
		host.tap("Journal of Cardiac Care");
		assertTrue(host.texts().contains("Journal of Cardiac Care (5)\nJCC\n"));
		host.back();
		host.click(R.id.tab_profile_tv);
		assertNotNull(host.find("ver 2.7.58,  " + ck()));
		host.tap("Your Account");
		assertEquals(server.getBaseUrl() + "apis/personal-data?ck=" + ck(), url(Host.dialog().getWindow().getDecorView()));
	}

	@Test
	public void searchAndLinkRules() throws Exception {
		SearchData limits = new SearchData(new String[] { "st", "subject", "", "language" }, new String[] { "C", "heart failure", "", "english" }, 0);
		// The empty key and value pair is dropped; `getParamsString` keeps spaces, while
		// `getUrlParamsString` encodes them as `+`.
		assertEquals("st=C&subject=heart failure&language=english", limits.getParamsString());
		assertEquals("st=C&subject=heart+failure&language=english", limits.getUrlParamsString());
		assertEquals("MLC", limits.getSavableTypeCode().name());
		// `st=C` gives the `MLC` type code and a display string ending in `(Clinical)`.
		assertEquals("heart failure (Clinical)", limits.getDisplayString());
		// A saved form: the part after the second `-` is the parameters, with `^` standing for
		// `&`; the display string decodes `+` back to a space.
		SearchData saved = new SearchData("MLS-364-st=M^keywords=heart+failure", 0, 0, null);
		assertEquals("st=M&keywords=heart+failure", saved.getParamsString());
		assertEquals("heart failure", saved.getDisplayString());
		// When present, a `TITLE` parameter is what the display string shows.
		assertEquals("Early trial.", new SearchData("id=1&TITLE=Early trial.").getDisplayString());
		assertEquals("123", MedlineCategory.getPMIDFromUrl("viewdb://medline/123"));
		assertEquals("123", MedlineCategory.getPMIDFromUrl("http://h/apis/capi/123"));
		assertEquals("123", MedlineCategory.getPMIDFromUrl("viewdb://grapherence/123"));
		assertNull(MedlineCategory.getPMIDFromUrl("viewdb://grapherence/"));
		// Joins the base URL with `apis/ncapi/` and the link's id.
		assertEquals("http://h/apis/ncapi/123", MedlineCategory.convertViewDBUrlToHttpNew("http://h/", "viewdb://medline/123"));
	}

	// ---- a user's taps ----

	private String ck() {
		// Reads the customer key from the app's properties; the server expects it as `ck` on every
		// API URL the app loads.
		return PropsLoader.getProperties(RuntimeEnvironment.getApplication()).getCustomerKey();
	}

	/** Taps a home category: a row of the phone list, a card of the tablet strip. */
	private void openCat(String name) throws Exception {
		RecyclerView strip = host.top().findViewById(R.id.main_rv);
		// On a tablet the home categories are cards in `main_rv`. Each position is scrolled in and
		// laid out before searching, because only bound cards can be found. On a phone `main_rv`
		// is `null` and the list below is used instead.
		for (int i = 0; strip != null && i < strip.getAdapter().getItemCount(); i++) {
			strip.scrollToPosition(i);
			host.run(300);
			if (Host.find(strip, name) != null) {
				Host.tap(Host.find(strip, name));
				host.run(20000);
				return;
			}
		}
		ListView lv = host.top().findViewById(R.id.cats_lv);
		for (int i = 0; i < lv.getCount(); i++) {
			// Rows that are not a `Category`, or whose name differs, are skipped.
			if (lv.getItemAtPosition(i) instanceof Category && name.equals(((Category) lv.getItemAtPosition(i)).getName())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				host.run(20000);
				return;
			}
		}
		// Fails the test with the name when no row matches.
		throw new AssertionError("no category " + name);
	}

	private void search(String query) throws Exception {
		((EditText) host.top().findViewById(R.id.query_et)).setText(query);
		View b = host.top().findViewById(R.id.vp);
		// Clicks the first `Button` found under the pager.
		Host.find(b, Button.class).performClick();
		host.run(10000);
	}

	/** The view of the fragment shown last (the phone's one pane, the tablet's right pane). */
	private View topFrag() {
		java.util.List<Fragment> fs = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
		// Throws if no support fragment is attached, and returns `null` if the last one has no
		// view.
		return fs.get(fs.size() - 1).getView();
	}

	/** The journal-feeds page's Follow button for this journal: its script's request. */
	private static void follow(String page, int journal) throws Exception {
		// Appends `&add=<journal>` to the feed page's URL and marks the request as XMLHttpRequest,
		// as the page's script would; the server must answer 200.
		HttpURLConnection xhr = (HttpURLConnection) new URL(page + "&add=" + journal).openConnection();
		xhr.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		assertEquals(200, xhr.getResponseCode());
	}

	private static String url(View v) {
		// The last URL passed to `loadUrl` on the first `WebView` found under `v`, as recorded by
		// Robolectric's shadow.
		return shadowOf((WebView) Host.find(v, WebView.class)).getLastLoadedUrl();
	}
}
