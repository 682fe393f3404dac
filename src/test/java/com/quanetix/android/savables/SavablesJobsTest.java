/*
 * Walks favorites, history, tags and notes through a Host on the sample data, mostly on a
 * phone-sized screen and in some tests on a tablet. Each test starts from a Host registered
 * against the test server, or, for the sync test, from wiped device storage and a new sign-in.
 * Small helpers wrap the moves the tests repeat: answering the current dialog, long-pressing a
 * row, finding a fragment of the top screen, and saving a note as the page script reports a
 * selection. Checks read the joined texts of the screen, the last script the WebView was given, or
 * the databases directly.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.quanetix.android.Host;
import com.quanetix.android.R;
import com.quanetix.android.ServerTest;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.notes.Note;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.RecordDB;
import com.quanetix.android.sync.SyncNotes;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Scanner;

/**
 * The jobs of favorites, history, tags and notes, from the app's start on the sample data: phone
 * (default qualifiers) and tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SavablesJobsTest extends ServerTest {
	/**
	 * Qualifiers for a large landscape screen, on which topics open in the split layout.
	 */
	private static final String TABLET = "sw720dp-w1280dp-h800dp-land";
	/**
	 * Set by each test, either from Host.registered or by installForKim.
	 */
	private Host host;

	/**
	 * Clicks the given button of the dialog now showing, whether it is a support or a framework
	 * AlertDialog, then calls host.run(5000) so the result is on screen before the next check.
	 */
	private void dialogButton(int which) throws Exception {
		Dialog d = Host.dialog();
		(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
		host.run(5000);
	}

	/**
	 * Climbs from the view showing the text until it reaches a long-clickable view or a direct
	 * child of an AdapterView. A long-clickable view gets a real long click; a list row instead
	 * has its list's item long-click listener called directly, with the row's position.
	 */
	private void longTap(String text) throws Exception {
		View row = host.find(text);
		while (!(row.getParent() instanceof AdapterView) && !row.isLongClickable()) {
			row = (View) row.getParent();
		}
		if (row.isLongClickable()) {
			row.performLongClick();
		} else {
			AdapterView<?> av = (AdapterView<?>) row.getParent();
			av.getOnItemLongClickListener().onItemLongClick(av, row, av.getPositionForView(row), 0);
		}
		host.run(5000);
	}

	private String texts() {
		return host.texts();
	}

	/**
	 * Returns the first fragment of the given kind in the top activity's support fragment manager,
	 * or null if there is none; the tests use it to reach the pager's pages.
	 */
	private Fragment fragment(Class<? extends Fragment> kind) {
		for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/** What the page script replies to the Note menu item, for a selection of text. */
	private void selectAndNote(WebView wv, String text, String note, int colour) throws Exception {
		// The length sent is the text's own, so acetylsalicylic acid gives 20, which then shows in
		// the highlight call.
		host.alert(wv, "ubnote:{\"text\":\"" + text + "\",\"length\":" + text.length() + "}");
		((EditText) Host.dialog().findViewById(R.id.et_notes)).setText(note);
		// colour is the id of a colour button in the note dialog, pressed before Save.
		host.click(colour);
		host.click(R.id.bt_notes_save);
	}

	@Test
	public void favoriteAndTagTopicsThenSearchAndFilterThem() throws Exception {
		host = Host.registered(server);
		// Ibuprofen is favorited first and Aspirin second, so Aspirin is the newer.
		host.tap("Drug Handbook", "Drugs A-Z", "Ibuprofen");
		host.click(R.id.favorite_b);
		host.back();
		host.tap("Aspirin");
		host.click(R.id.favorite_b);
		host.click(R.id.tag_b);
		EditText et = Host.dialog().findViewById(R.id.et);
		// Tags are typed comma separated and confirmed with Done before the positive button; a
		// topic tagged pin is listed under PINS.
		et.setText("pin, dosing");
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.tap("Home", "Favorites");
		// pinned first, then the others newest first
		assertTrue(texts(), texts().contains("All Favorites by Date\nFilter\nPINS\ndosing pin\nAspirin\nBY DATE\nIbuprofen\n"));

		((EditText) host.screen().findViewById(R.id.favorites_only_search_edittext)).setText("ibu");
		host.run(3000);
		assertFalse(texts().contains("Aspirin"));
		((EditText) host.screen().findViewById(R.id.favorites_only_search_edittext)).setText("");
		host.tap("Filter", "dosing");
		assertTrue(texts(), texts().contains("Aspirin") && !texts().contains("Ibuprofen"));
		// Grouped, the unpinned topics fall under RECORDS instead of BY DATE.
		host.tap("Filter", "All Favorites by Group");
		assertTrue(texts(), texts().contains("PINS\ndosing pin\nAspirin\nRECORDS\nIbuprofen\n"));

		// the filter by group sticks: the screen opens with it again
		host.back();
		host.tap("Favorites");
		assertTrue(texts(), texts().startsWith("All Favorites by Group\nFilter\nPINS"));
	}

	@Test
	public void typingAKnownTagChecksItsOwnRow() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z");
		// Aspirin gets cardiology and pin, then Ibuprofen gets the already known cardiology; each
		// topic is favorited before it is tagged.
		for (String[] topicTags : new String[][] { { "Aspirin", "cardiology, pin" }, { "Ibuprofen", "cardiology" } }) {
			host.tap(topicTags[0]);
			host.click(R.id.favorite_b);
			host.click(R.id.tag_b);
			EditText et = Host.dialog().findViewById(R.id.et);
			et.setText(topicTags[1]);
			et.onEditorAction(EditorInfo.IME_ACTION_DONE);
			dialogButton(DialogInterface.BUTTON_POSITIVE);
			host.back();
		}
		host.tap("Home", "Favorites");
		// Ibuprofen shows only cardiology under BY DATE, while Aspirin keeps both its tags under
		// PINS.
		assertTrue(texts(), texts().contains("PINS\ncardiology pin\nAspirin\nBY DATE\ncardiology\nIbuprofen\n"));
	}

	@Test
	public void unfavoriteATopicOpenedAtAnotherSection() throws Exception {
		host = Host.registered(server);
		// The first favorite comes from a class entry that opens Aspirin at another section; the
		// second tap is on Aspirin from the A-Z tab.
		host.tap("Drug Handbook", "Drug Classes", "Anticoagulants and antiplatelets", "Aspirin, antiplatelet dose");
		host.click(R.id.favorite_b);
		host.tap("Home", "Drug Handbook", "Drugs A-Z", "Aspirin");
		host.click(R.id.favorite_b);
		host.tap("Home", "Favorites");
		// The second tap removes the favorite instead of adding one, so a favorite matches its
		// record whatever section it was opened at.
		assertFalse(texts(), texts().contains("Aspirin"));
	}

	@Test
	public void recentListsTheViewedTopicsNewestFirst() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		host.back();
		host.tap("Ibuprofen");
		host.back();
		host.tap("Warfarin");
		host.back();
		// Aspirin is opened again last, so it moves to the top and is listed only once.
		host.tap("Aspirin", "Home", "History");
		assertTrue(texts(), texts().contains("Aspirin\nWarfarin\nIbuprofen\n"));
	}

	@Test
	public void highlightNotesInATopicAndListThem() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		WebView wv = host.top().findViewById(R.id.wv);
		selectAndNote(wv, "acetylsalicylic acid", "check dose", R.id.bt_notes_green);
		// The new highlight is number 1 and carries the selection's text, its length and the
		// chosen colour.
		assertEquals("javascript: androidHighlight(1, 'acetylsalicylic acid', 20, 'green')", shadowOf(wv).getLastLoadedUrl());
		selectAndNote(wv, "platelets", "low dose", R.id.bt_notes_pink);

		// a tap on the first highlight opens its note: recolour it
		host.link(wv, "note://edit?noteid=1");
		assertEquals("check dose", ((EditText) Host.dialog().findViewById(R.id.et_notes)).getText().toString());
		host.click(R.id.bt_notes_yellow);
		host.click(R.id.bt_notes_save);
		// Only the colour changed, so the page is told to recolour highlight 1 rather than draw it
		// again.
		assertEquals("javascript: androidChangeColor(1, 'yellow')", shadowOf(wv).getLastLoadedUrl());

		// the notes of the topic: edit one
		host.click(R.id.notes_b);
		assertTrue(texts(), texts().contains("check dose\nlow dose\n"));
		// Tapping a note in the list reopens its dialog, and after saving the list shows the
		// edited text.
		host.tap("check dose");
		((EditText) Host.dialog().findViewById(R.id.et_notes)).setText("check the dose");
		host.click(R.id.bt_notes_save);
		assertTrue(texts(), texts().contains("check the dose\nlow dose\n"));
		// Finishing the notes screen and running the queue brings the topic screen back before
		// Home is tapped.
		host.top().finish();
		host.run(5000);

		// the notes page: filter by colour, delete with a long press
		host.tap("Home", "Notes", "All Notes", "Pink");
		assertTrue(texts(), texts().contains("low dose") && !texts().contains("check the dose"));
		// The long press asks whether to delete, and the positive button confirms.
		longTap("low dose");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(texts(), texts().contains("low dose"));
	}

	@Test
	public void notesPageDropsANoteDeletedInItsTopic() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		selectAndNote(host.top().findViewById(R.id.wv), "platelets", "low dose", R.id.bt_notes_pink);
		// The note is opened from the Notes page and deleted in the topic's note dialog; Back must
		// then show the Notes page without it.
		host.tap("Home", "Notes", "low dose");
		host.link(host.top().findViewById(R.id.wv), "note://edit?noteid=1");
		host.click(R.id.bt_notes_delete);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.back();
		assertFalse(texts(), texts().contains("low dose"));
	}

	@Test
	public void aNoteOpenedFromTheNotesPageIsScrolledTo() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		selectAndNote(host.top().findViewById(R.id.wv), "platelets", "low dose", R.id.bt_notes_pink);
		host.tap("Home", "Notes", "low dose");
		WebView wv = host.top().findViewById(R.id.wv);
		// Once the page has loaded, a topic opened from a note scrolls to that note's highlight by
		// its element id.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "batman:1001-0-0");
		host.run(2000);
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("$(\"#note-1\").offset()"));
		// the page's note script (an asset) gives the highlight that id
		assertTrue(new Scanner(host.top().getAssets().open(Note.NOTES_AN_JS_SRC)).useDelimiter("\\A").next()
				.contains("link.id = 'note-' + id;"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletHomePanelListsFavoritesRecentAndNotesNewestFirst() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		host.click(R.id.favorite_b);
		WebView wv = (WebView) ((ViewGroup) host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		selectAndNote(wv, "acetylsalicylic acid", "first", R.id.bt_notes_green);
		selectAndNote(wv, "platelets", "second", R.id.bt_notes_pink);
		// The tablet home panel has Favorites, Recent and Notes tabs and a View all link, with
		// Favorites shown first.
		host.tap("Home");
		assertTrue(texts(), texts().contains("Favorites\nRecent\nNotes\nView all\nAspirin\n"));
		host.tap("Notes");
		// The notes are listed newest first: second before first.
		assertTrue(texts(), texts().contains("platelets\nsecond\nAspirin\nacetylsalicylic acid\nfirst\n"));
		// the user leaves the app and comes back: the same order
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnStop(host.top());
		in.callActivityOnRestart(host.top());
		in.callActivityOnStart(host.top());
		in.callActivityOnResume(host.top());
		// The long run lets any refresh finish before the order is checked again.
		host.run(20000);
		assertTrue(texts(), texts().contains("platelets\nsecond\nAspirin\nacetylsalicylic acid\nfirst\n"));
		host.tap("View all");
		// The full view has Favorites, Notes and Recent tabs, at pager items 0, 1 and 2.
		assertTrue(texts(), texts().contains("  Favorites\n  Notes\n  Recent\nAll Notes\nAspirin\nplatelets\nsecond\n"));
		// paging away and back makes the Favorites and Recent pages anew: they list again
		ViewPager pager = host.screen().findViewById(R.id.pager);
		// With smoothScroll false each switch happens at once, so a single run is enough before
		// checking the page's list.
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(0, false);
		host.run(3000);
		assertNotNull(Host.find(fragment(FavoritesFragment.class).getView(), "Aspirin"));
		pager.setCurrentItem(2, false);
		host.run(3000);
		assertNotNull(Host.find(fragment(RecentsFragment.class).getView(), "Aspirin"));
		// The pager is left on Notes before Back returns to the home panel.
		pager.setCurrentItem(1, false);
		host.run(3000);
		host.back();
		host.tap("Recent");
		assertTrue(texts(), texts().contains("Notes\nView all\nAspirin\n"));
		// a long press on a favorite offers to remove it
		host.tap("Favorites");
		longTap("Aspirin");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Removing the only favorite leaves the empty message.
		assertTrue(texts(), texts().contains("No favorites yet"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletNotesPageRefreshedBeforeItsFirstSync() throws Exception {
		host = Host.registered(server);
		host.tap("Drug Handbook", "Drugs A-Z", "Aspirin");
		host.click(R.id.favorite_b);
		WebView wv = (WebView) ((ViewGroup) host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		selectAndNote(wv, "platelets", "low dose", R.id.bt_notes_pink);
		host.tap("Home");
		// a slow notes sync: the notes page has not heard back when a favorite opened from the
		// full view returns and the pages are refreshed
		synchronized (SyncNotes.getSyncNotes(host.top())) {
			// Inside the synchronized block, any notes sync that locks the same object has to
			// wait, so the full view's pages refresh before it replies; after the block the notes
			// page must still list the note.
			host.tap("View all", "Aspirin");
			host.top().finish();
			host.run(5000);
		}
		host.run(20000);
		assertTrue(texts(), texts().contains("All Notes\nAspirin\nplatelets\nlow dose\n"));
	}

	/** A new install of the sample user with a saved search (its device's files start empty). */
	private void installForKim() throws Exception {
		// Deletes everything under the internal and external files directories but keeps the
		// directories: skip(1) drops the root of each walk, and reverse order deletes children
		// before the folders holding them, since a folder must be empty to be deleted.
		Context app = RuntimeEnvironment.getApplication();
		for (File dir : new File[] { app.getFilesDir(), app.getExternalFilesDir(null) }) {
			Files.walk(dir.toPath()).skip(1).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// A new launch signs in as the sample user, and the long run lets the first sync fetch
		// what the server holds.
		host = Host.launch(server);
		host.tap("Sign in");
		host.register("Kim Ross", "kim.ross@example.org", "Physician");
		host.run(120000);
	}

	@Test
	public void favoritesAndNotesSyncToAnotherInstallOfTheUser() throws Exception {
		installForKim();
		// Even the first install shows the search saved on the website, pinned.
		host.tap("Favorites");
		// the search saved on the website, pinned, with its one new citation
		assertTrue(texts(), texts().contains("PINS\n1\npin\nasthma\nSaved search\nBY DATE\n"));
		host.back();
		host.tap("Drug Handbook", "Drugs A-Z", "Ibuprofen");
		host.click(R.id.favorite_b);
		host.back();
		host.tap("Aspirin");
		host.click(R.id.favorite_b);
		selectAndNote((WebView) host.top().findViewById(R.id.wv), "platelets", "low dose", R.id.bt_notes_pink);
		host.tap("Home", "Favorites");
		host.back();
		host.tap("Notes");

		// The second install starts empty again, so the notes and favorites it lists came back
		// from the server.
		installForKim();
		host.tap("Notes");
		assertTrue(texts(), texts().contains("Aspirin\nplatelets\nlow dose\n"));
		host.back();
		host.tap("Favorites");
		assertTrue(texts(), texts().contains("asthma\nSaved search\nBY DATE\nAspirin\nIbuprofen\n"));
		// Ibuprofen and the saved search asthma are removed with a long press and confirm.
		for (String unfavorite : new String[] { "Ibuprofen", "asthma" }) {
			longTap(unfavorite);
			dialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		host.back();
		host.tap("Favorites");

		installForKim();
		host.tap("Favorites");
		// After the third install only Aspirin remains, so the removals reached the server as well
		// as the additions.
		assertTrue(texts(), texts().endsWith("Filter\nAspirin\nFavorites\n"));
	}

	@Test
	public void favoriteAndNoteACitation() throws Exception {
		host = Host.registered(server);
		// The MEDLINE search leads to a citation page, which is favorited like a topic.
		host.tap("MEDLINE");
		((EditText) host.screen().findViewById(R.id.query_et)).setText("asthma");
		host.tap("Search", "Asthma biologic selection: a narrative review.");
		host.click(R.id.favorite_b);
		// the page, which has no notes yet, takes a long press for the first one
		WebView wv = host.screen().findViewById(R.id.wv);
		// onPageFinished is called by hand with the URL just loaded, as a real WebView would call
		// it.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		assertEquals("javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});",
				shadowOf(wv).getLastLoadedUrl());
		// A citation takes a note through the same ubnote: reply as a topic page does.
		selectAndNote(wv, "biologic therapies", "ask about cost", R.id.bt_notes_green);
		host.tap("Home", "Favorites");
		assertTrue(texts(), texts().contains("All Favorites by Date\nFilter\nAsthma biologic selection: a narrative review.\n"));
		host.back();
		host.tap("Notes");
		// The citation's title heads its note on the Notes page, as a topic's title does.
		assertTrue(texts(), texts().contains("Asthma biologic selection: a narrative review.\nbiologic therapies\nask about cost\n"));
	}

	@Test
	public void historyKeepsOnlyTheNewestItems() {
		Context c = RuntimeEnvironment.getApplication();
		HistoryDB history = new HistoryDB(c);
		// The loop runs HISTORY_SIZE + 1 times with times 1000, 1001 and so on, so Article 0 is
		// the oldest.
		for (int i = 0; i <= RecordDB.HISTORY_SIZE; i++) {
			Citation viewed = new Citation(30100001 + i, "Article " + i);
			viewed.setTime(1000 + i);
			history.addSavable(viewed, false);
		}
		// rotateHistory trims the history to HISTORY_SIZE by dropping the oldest: with one entry
		// too many, only Article 0 goes and Article 1 stays.
		history.rotateHistory();
		assertEquals(RecordDB.HISTORY_SIZE, history.size());
		assertFalse(history.containsSavable(new Citation(30100001, "Article 0")));
		assertTrue(history.containsSavable(new Citation(30100002, "Article 1")));
	}
}
