/*
 * Drives the app end to end on the sample categories through a shared Host, which setUp registers
 * against the test server before each test. Every test opens a category or topic by tapping
 * visible texts. It then checks the screen in one of three ways: by the joined texts of its views,
 * by the topic page's base address and HTML as the WebView last received them, or by the last
 * script URL the WebView was given. Links and page-script replies are fed straight to the WebView
 * through Host, so each test follows one topic screen through the jobs its buttons, links and
 * selected text lead to.
 */
package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.Host;
import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.ServerTest;
import com.quanetix.android.UBActivity;
import com.quanetix.android.VideoActivity;
import com.quanetix.android.notes.NotesDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The index and topic screens' jobs, from the app's start on the sample categories (9001, 9002). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest extends ServerTest {
	/**
	 * Made anew for every test in setUp; all taps, clicks, link and alert deliveries and waits go
	 * through it.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.registered(server);
	}

	/**
	 * Joins the base URL and the HTML of the WebView's latest loadDataWithBaseURL call with a
	 * space. A test can then check the record address (code-toc-section, as in batman:1001-0-0)
	 * with startsWith and the HTML with contains. Only the last such load is read, so a script
	 * sent through loadUrl leaves it unchanged.
	 */
	private static String page(WebView wv) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(wv).getLastLoadDataWithBaseURL();
		return d.baseUrl + " " + d.data;
	}

	/**
	 * Taps the Drug Handbook category, one of its tabs and the entry in turn, and returns
	 * whichever activity is then on top.
	 */
	private Activity openTopic(String tab, String entry) throws Exception {
		host.tap("Drug Handbook", tab, entry);
		return host.top();
	}

	@Test
	public void browseCategoryIndex() throws Exception {
		host.tap("Drug Handbook");
		assertTrue(host.top() instanceof IndexActivity);
		// The category screen lists its tabs first; startsWith leaves the rest of the screen's
		// texts unchecked.
		assertTrue(host.texts().startsWith("Drugs A-Z\nDrug Classes\nAbout\nIndex of terms\n"));
		host.tap("Drug Classes", "Analgesics");
		assertTrue(host.texts().startsWith("Acetaminophen\nAspirin\nIbuprofen\nAnalgesics\n"));
		host.backKey();
		assertTrue(host.texts().startsWith("Analgesics\nAnticoagulants and antiplatelets\nDrug Classes\n"));
		host.backKey();
		host.tap("Index of terms");
		EditText jump = host.top().findViewById(R.id.jump_to_edit_text);
		assertTrue(jump.isShown());
		// The index list is the first child of its frame, and its adapter also implements
		// SectionIndexer for the letters.
		ListView list = (ListView) ((ViewGroup) host.top().findViewById(R.id.index_list_fl)).getChildAt(0);
		SectionIndexer letters = (SectionIndexer) list.getAdapter();
		assertEquals("[A, B, C, D, F, I, K, L, M, N, O, P, R, S, T, V, W]", Arrays.toString(letters.getSections()));
		// Counting from A as 0 and skipping letters absent from the index, section 16 is W, whose
		// first entry sits at position 63; position 62, just before it, falls in section 15, V.
		assertEquals(63, letters.getPositionForSection(16));
		assertEquals(15, letters.getSectionForPosition(62));
		// A prefix that matches keeps its text and brings the matching entry into the list; each
		// run gives the box time to act on the change.
		jump.setText("warfarin m");
		host.run(1000);
		jump.setText("warfarin mx"); // no such entry: the box keeps what matched
		host.run(1000);
		assertEquals("warfarin m", jump.getText().toString());
		assertTrue(host.find("Warfarin monitoring") != null);
		host.tap("Warfarin monitoring");
		WebView wv = host.top().findViewById(R.id.wv);
		// An index entry opens its topic at the section it names: here section 1 of record 1004,
		// whereas opening Warfarin from a list starts at section 0.
		assertTrue(page(wv).startsWith("batman:1004-0-1 "));
	}

	@Test
	public void readTopicWithItsButtons() throws Exception {
		Activity a = openTopic("Drugs A-Z", "Aspirin");
		assertTrue(a instanceof RecordActivity);
		assertTrue(host.texts().contains("Drug Handbook\nAspirin\n"));
		WebView wv = a.findViewById(R.id.wv);
		String page = page(wv);
		// The topic is loaded as HTML under a base address carrying record 1001, toc 0 and section
		// 0, and the page links the record stylesheet and the notes script.
		assertTrue(page.startsWith("batman:1001-0-0 <html>"));
		assertTrue(page.contains("rec_style.css") && page.contains("notes.js"));
		assertTrue(page.contains("<a name=\"page5\" id=\"page5\"></a><h2 class=\"h\">Interactions</h2>"));
		// the page loaded: its scripts start and it goes to the section the record opens at
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "batman:1001-0-0");
		host.run(2000);
		// The scroll is sent as a script URL naming the #page0 anchor, the section the address
		// asked for.
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("$(\"#page0\")"));

		// Related Topics lists the record's cross links; tapping one replaces the topic in the
		// same WebView instead of opening a new screen.
		host.click(R.id.crosslinks_b);
		assertEquals("Related Topics\nIbuprofen\nAcetaminophen\nWarfarin\n", host.texts());
		host.tap("Warfarin");
		assertTrue(page(wv).startsWith("batman:1004-0-0 "));

		// From here the buttons act on Warfarin, the topic now shown, so the favorite is stored
		// under record code 1004.
		host.click(R.id.favorite_b);
		assertEquals("Warfarin added to Favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(FavoritesDB.getInstance(a).containsRecordCode(1004));

		host.click(R.id.sections_b);
		// The section list is Warfarin's, where Interactions is the third section, so the scroll
		// targets #page2; in Aspirin's page the same title sat at page5.
		assertEquals("Sections\nOverview\nMonitoring\nInteractions\n", host.texts());
		host.tap("Interactions");
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("$(\"#page2\")"));

		host.click(R.id.tag_b);
		assertTrue(host.texts().startsWith("Tags\n"));
		// The tag dialog is dismissed rather than answered, so no tag is saved.
		Host.dialog().dismiss();

		host.click(R.id.find_in_page_b);
		assertNotNull(a.findViewById(R.id.find_on_page_search_query));
		host.backKey(); // closes the find box
		// Only the find box closes; the topic screen and its title stay.
		assertTrue(host.texts().contains("Drug Handbook\nWarfarin\n"));

		// The calculators button leaves the topic for an index screen listing the calculators.
		host.click(R.id.calculators_b);
		assertTrue(host.top() instanceof IndexActivity);
		assertTrue(host.texts().startsWith("Body mass index (BMI)\nCalculators\n"));
	}

	@Test
	public void linksInContent() throws Exception {
		Activity a = openTopic("Drugs A-Z", "Aspirin");
		WebView wv = a.findViewById(R.id.wv);
		// A record address of the same category loads in the same screen at the section it names,
		// here 3, and the title changes to that topic.
		host.link(wv, "batman:1002-0-3");
		assertTrue(page(wv).startsWith("batman:1002-0-3 "));
		assertTrue(host.texts().contains("Drug Handbook\nIbuprofen\n"));
		// A link to the shown record with a #pageN hash only scrolls: the page is not reloaded,
		// and the script targets #page1.
		host.link(wv, "batman:1002-0-3#page1");
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("$(\"#page1\")"));
		// Back steps through the screen's own page history, back to Aspirin at section 0, without
		// leaving the screen.
		host.backKey();
		assertTrue(page(wv).startsWith("batman:1001-0-0 "));

		// A cat: link opens the named image of category 9001 in a screen of its own.
		host.link(wv, "cat:9001-aspirin.png");
		assertTrue(host.top() instanceof ImageActivity);
		String img = page(host.top().findViewById(R.id.wv));
		String file = img.substring(img.indexOf("src=\"file://") + 12, img.indexOf("\">"));
		assertTrue(new File(file).length() > 100);
		// Finishing the image screen and running the queue puts the topic back on top before the
		// next link.
		host.top().finish();
		host.run(2000);

		// A link to an outside site leaves the app through an ACTION_VIEW intent; mail and phone
		// links likewise start activities that carry the link as their data.
		host.link(wv, "https://www.example.org/aspirin");
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		host.link(wv, "mailto:info@example.org");
		assertEquals("mailto:info@example.org", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The phone link goes with a phone hit-test result, as a real tap on a number reports; the
		// result is reset afterwards so it does not carry over to the later links.
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "5551234"));
		host.link(wv, "tel:5551234");
		assertEquals("tel:5551234", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));

		host.link(wv, "https://www.medpublisher.example/aspirin"); // a web page shown in the topic's place
		assertEquals("https://www.medpublisher.example/aspirin", shadowOf(wv).getLastLoadedUrl());
		// While a web page fills the topic's place, the record buttons are hidden.
		assertFalse(a.findViewById(R.id.rec_buttons_ll).isShown());

		// Server media are told apart by extension: audio plays in a dialog, video in its own
		// screen that receives the URL as an extra.
		host.link(wv, server.getBaseUrl() + "media/heart.mp3");
		assertTrue(Host.dialog().findViewById(R.id.media_player_audio_rl).isShown());
		Host.dialog().dismiss();
		host.link(wv, server.getBaseUrl() + "media/heart.mp4");
		assertTrue(host.top() instanceof VideoActivity);
		assertEquals(server.getBaseUrl() + "media/heart.mp4", host.top().getIntent().getStringExtra("url"));
		host.top().finish();
		host.run(2000);

		// batman:4001 opens an exam screen rather than a topic.
		host.link(wv, "batman:4001");
		assertTrue(host.top() instanceof ExamActivity);
		host.top().finish();
		host.run(2000);

		host.link(wv, "batman:2002"); // another category's topic opens a screen of its own
		// host.top() != a shows that a second RecordActivity was started over the first.
		assertTrue(host.top() != a && host.top() instanceof RecordActivity);
		assertTrue(host.texts().contains("Clinical Guide\nAtrial fibrillation\n"));
	}

	@Test
	public void textSelectionActions() throws Exception {
		Activity a = openTopic("Drugs A-Z", "Aspirin");
		WebView wv = a.findViewById(R.id.wv);
		// This callback adds no items, so the Note item performed below comes from the screen
		// itself, on the action mode the decor view starts.
		ActionMode mode = a.getWindow().getDecorView().startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		});
		mode.getMenu().performIdentifierAction(R.id.action_note, 0);
		// Choosing Note asks the page script for the selection's HTML, which it returns through
		// alert with a ubnote: prefix.
		assertEquals("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))", shadowOf(wv).getLastLoadedUrl());
		// host.alert feeds that reply in as if the page raised it; the text and the length 7 reach
		// the highlight call unchanged once the note is saved.
		host.alert(wv, "ubnote:{\"text\":\"Aspirin (acetylsalicylic acid) is\",\"length\":7}");
		((EditText) Host.dialog().findViewById(R.id.et_notes)).setText("check dose");
		host.click(R.id.bt_notes_save);
		// Saving stores the note under record 1001 and has the page draw highlight 1 over the
		// selection.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript: androidHighlight(1, 'Aspirin (acetylsalicylic acid) is', 7,"));
		assertTrue(new NotesDB(a).getNotesByCode(a, 1001).toString().contains("check dose"));
		// The notes button turns on once the topic has a note.
		assertTrue(a.findViewById(R.id.notes_b).isEnabled());

		// A ubcopy: reply puts the selected text on the clipboard.
		host.alert(wv, "ubcopy:{\"text\":\"Reye syndrome\"}");
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Reye syndrome", cm.getPrimaryClip().getItemAt(0).getText().toString());

		// A ubglimpse: reply shows ibuprofen, the first 9 characters of the text, above the topics
		// found for it.
		host.alert(wv, "ubglimpse:{\"text\":\"ibuprofen can blunt\",\"length\":9}");
		assertEquals("ibuprofen\nIbuprofen (Drug Handbook)\n", host.texts());
		host.tap("Ibuprofen (Drug Handbook)");
		assertTrue(page(wv).startsWith("batman:1002-0-0 "));

		// An fts: reply opens full-text search with the rest of the message as its query.
		host.alert(wv, "fts:platelets");
		assertTrue(host.top() instanceof SearchActivity);
		assertEquals("platelets", host.top().getIntent().getStringExtra(UBActivity.IntentExtraField.search_data.name()));
	}

	@Test
	public void writeRecordForSuperUsers() throws Exception {
		Activity a = openTopic("Drugs A-Z", "Acetaminophen");
		// Writing a record is hidden at first.
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_write_record).isVisible());
		// After this query is typed into the search screen and that screen is left, the item shows
		// on return.
		host.menu(R.id.action_search);
		((EditText) host.top().findViewById(R.id.search_et)).setText("sudo bash");
		host.run(2000);
		host.top().finish();
		host.run(3000);
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_write_record).isVisible());
		host.menu(R.id.action_write_record);
		// The written record lands as content.html in the app's data directory and holds the
		// topic's text.
		String html = new String(Files.readAllBytes(new File(UBActivity.getDataDir(a) + "content.html").toPath()), "UTF-8");
		assertTrue(html.contains("Acetaminophen (paracetamol) relieves pain and fever"));
	}

	/**
	 * On a wide landscape screen the index and the topic share one IndexAndRecActivity, which
	 * opens on the category's first topic.
	 */
	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
	public void tabletSplitScreen() throws Exception {
		host.tap("Drug Handbook");
		Activity a = host.top();
		assertTrue(a instanceof IndexAndRecActivity);
		assertTrue(host.texts().contains("Drug Handbook\nAbout the Drug Handbook\n")); // the category's first topic
		host.tap("Drugs A-Z", "Aspirin");
		// In this layout the topic's WebView is the first child of the record frame rather than
		// R.id.wv.
		WebView wv = (WebView) ((ViewGroup) a.findViewById(R.id.record_wv_fl)).getChildAt(0);
		assertTrue(page(wv).startsWith("batman:1001-0-0 "));
		// The side panel now lists the topic's sections, indented four spaces per level.
		assertTrue(host.texts().contains("Overview\nDosage\n    Adults\n        Antiplatelet use\n    Children\nInteractions\nWarnings\n"));
		host.tap("Interactions");
		// Counting Overview as 0, with the nested Dosage entries in between, Interactions is
		// section 5, matching the page5 anchor in the HTML.
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("$(\"#page5\")"));
		host.menu(android.R.id.home); // the panel leaves the sections for the index
		assertTrue(host.texts().contains("Acetaminophen\nAspirin\nIbuprofen\nWarfarin\n"));

		host.click(R.id.crosslinks_b);
		host.tap("Ibuprofen");
		assertTrue(page(wv).startsWith("batman:1002-0-0 "));
		// The back and forward menu items walk the pane's own history between the two topics.
		host.menu(R.id.back_button);
		assertTrue(page(wv).startsWith("batman:1001-0-0 "));
		host.menu(R.id.forward_button);
		assertTrue(page(wv).startsWith("batman:1002-0-0 "));

		host.click(R.id.find_in_page_b);
		assertNotNull(a.findViewById(R.id.find_on_page_search_query));
		host.backKey();

		// A topic of another category opens a new split screen of its own.
		host.link(wv, "batman:2003");
		assertTrue(host.top() != a && host.top() instanceof IndexAndRecActivity);
		assertTrue(host.texts().contains("Clinical Guide\nHeart anatomy\n"));
	}
}
