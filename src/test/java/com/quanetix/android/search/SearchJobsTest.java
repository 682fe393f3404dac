/*
 * Robolectric tests that drive the search screen, the topic screens, the calculators button and
 * the drug-interaction checker the way a user would, on a fresh registered Host for each test.
 * Small helpers do the work and read back the result: type and touch change a view, row finds a
 * list row by its shown text, and marked reads the highlighted ranges of a text. Every helper that
 * changes something calls run() before returning, so the app's queued work is done before an
 * assertion reads the screen. The expected strings depend on the bundled sample content and on
 * which of a row's texts are visible.
 */
package com.quanetix.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.Host;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.ServerTest;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.CalcRes;
import com.quanetix.android.resource.ResourceDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Index and full-text search, suggestions, the calculators button and the drug-interaction
 * checker, run from the app's start (registered, synced, on the home screen) on the sample data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest extends ServerTest {
	/**
	 * Screen qualifiers for a large landscape device; tests that use them get the tablet layouts,
	 * such as IndexAndRecActivity for topics.
	 */
	private static final String TABLET = "sw720dp-w1280dp-h800dp-land";
	/**
	 * Replaced before every test, so no screen or state carries over from one test to the next.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		// server comes from ServerTest; the host is bound to it for the whole test.
		host = Host.registered(server);
	}

	private void run() throws Exception {
		// Lets the host process pending work with a limit of 5000, so whatever the previous step
		// queued is on screen before the next check.
		host.run(5000);
	}

	/**
	 * setText fires the field's text watchers directly, with no key events, and that alone
	 * triggers search-as-you-type.
	 */
	private void type(int id, String text) throws Exception {
		((EditText) host.screen().findViewById(id)).setText(text);
		run();
	}

	/** The tabs of the search view answer touches, not clicks. */
	private void touch(int id) throws Exception {
		// The down time and the event time are the same instant, which MotionEvent.obtain accepts
		// for a single event.
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at 0,0 with no meta state is sent, and no ACTION_UP follows, so this
		// works only on views that react on the down event.
		host.screen().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		run();
	}

	/** The texts a row shows, one per line. */
	private static String text(View v) {
		// A hidden or gone view adds nothing, and neither do its children, so expected strings
		// list only what a user could see.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		// The instanceof test is part of the loop condition, so a view that is neither a TextView
		// nor a ViewGroup adds "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The row of the list whose first text is the given one: 0 found, 1 tapped, 2 long-tapped. */
	private View row(int listId, String first, int how) throws Exception {
		AdapterView<?> lv = host.screen().findViewById(listId);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A new row is built from the adapter with no view to reuse, so the search does not
			// depend on which rows the list has laid out on screen.
			View row = lv.getAdapter().getView(i, null, lv);
			// The first line must match in full, so "Warfarin" matches a row starting "Warfarin\n"
			// but not "Warfarin + Aspirin\n".
			if (text(row).startsWith(first + "\n")) {
				// how 0 only returns the row, for callers that click a view inside it; the
				// position is passed as the item id too.
				if (how == 1)
					lv.performItemClick(row, i, i);
				else if (how == 2)
					lv.getOnItemLongClickListener().onItemLongClick(lv, row, i, i);
				run();
				// The row returned is the one built here, not the list's own child, and its spans
				// are what marked reads afterwards.
				return row;
			}
		}
		// The failure message lists the whole screen's texts, which shows what was there instead.
		throw new AssertionError("no row " + first + " in\n" + host.texts());
	}

	private View tap(int listId, String first) throws Exception {
		return row(listId, first, 1);
	}

	/** The highlighted parts of a text, "|" after each. */
	private static String marked(View row, int id) {
		// The cast throws if the text carries no markup at all; a styled text with no highlight
		// gives "".
		Spanned s = (Spanned) ((TextView) row.findViewById(id)).getText();
		StringBuilder sb = new StringBuilder();
		// Spans are read in the order getSpans returns them, each followed by "|"; two marks on
		// "bleeding" give "bleeding|bleeding|".
		for (BackgroundColorSpan span : s.getSpans(0, s.length(), BackgroundColorSpan.class))
			sb.append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span))).append('|');
		return sb.toString();
	}

	private void assertShows(String expected) {
		// The screen's texts are the failure message.
		assertTrue(host.texts(), host.texts().contains(expected));
	}

	/** Drug Interactions on the home screen, then the given drugs picked from all drugs. */
	private void openChecker(String... drugs) throws Exception {
		tap(R.id.cats_lv, "Drug Interactions");
		assertTrue(host.top() instanceof DIFActivity);
		// With no drugs given, this only opens the checker, which shows whatever choice was
		// already kept.
		for (String drug : drugs)
			tap(R.id.dif_all_lv, drug);
	}

	@Test
	public void indexSearchShowsHitsOfEveryCategoryWithTheirPlaceAndOpensThem() throws Exception {
		host.menu(R.id.action_search);
		assertTrue(host.top() instanceof SearchActivity);
		// Typing alone lists index hits, with no button press.
		type(R.id.search_et, "war");
		// titles starting with the text, then those with a word starting with it; each under its place
		assertShows("war\nIndex\nFull text\nWarfarin\nDrugs A-Z\nWarfarin + Acetaminophen\nInteractions\n");
		AdapterView<?> lv = host.screen().findViewById(R.id.search_lv);
		// Each stays -1 if no such title is listed.
		int lastStarting = -1, wordStarting = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			String name = ((IndexEntry) lv.getAdapter().getItem(i)).getName();
			lastStarting = name.startsWith("Warfarin") ? i : lastStarting;
			wordStarting = name.equals("Fluoxetine + Warfarin") ? i : wordStarting;
		}
		// Every title that starts with the text must come before the title where the text only
		// starts a later word.
		assertTrue(lastStarting + " " + wordStarting, lastStarting >= 3 && wordStarting > lastStarting);
		// Only the typed length is marked, as the title is capitalised: "war" highlights "War" in
		// "Warfarin".
		assertEquals("War|", marked(tap(R.id.search_lv, "Warfarin"), R.id.title_tv));
		assertTrue(host.top() instanceof RecordActivity);
		assertShows("Drug Handbook\nWarfarin\n");
		// Closing the topic returns to the search screen with its field still there for the next
		// type call.
		host.top().finish();
		run();

		// a sub-index slides in its entries
		type(R.id.search_et, "analg");
		tap(R.id.search_lv, "Analgesics");
		assertShows("Analgesics\nAcetaminophen\n");
		// A sub-index lists its entries in R.id.lv, not in the search list.
		tap(R.id.lv, "Aspirin");
		assertShows("Drug Handbook\nAspirin\n");
		host.top().finish();
		run();

		// an exam opens in the exam screen
		type(R.id.search_et, "practice exam");
		tap(R.id.search_lv, "Anticoagulation practice exam");
		assertTrue(host.top() instanceof ExamActivity);
	}

	@Test
	public void fullTextSearchShowsSnippetsAndOpensTheTopicWithTheWordsMarked() throws Exception {
		host.menu(R.id.action_search);
		type(R.id.search_et, "bleeding");
		// The button starts the full-text search; typed text alone gives only index hits.
		host.click(R.id.search_btn);
		assertShows("Fluoxetine + Warfarin\n...may raise the INR; the risk of bleeding rises.");
		// The snippet line marks every match of the searched word, here two.
		assertEquals("bleeding|bleeding|", marked(tap(R.id.search_lv, "Warfarin + Aspirin"), R.id.parent_name_tv));
		Activity record = host.top();
		assertShows("Drug Interactions\nWarfarin + Aspirin\n");
		WebView wv = record.findViewById(R.id.wv);
		// The page load is finished by hand, since the test web view runs no page; only then does
		// the app send its highlight script.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "");
		host.run(3000);
		// The words searched for are handed to the page's highlightWords function.
		assertEquals("javascript: highlightWords('bleeding')", shadowOf(wv).getLastLoadedUrl());

		// text selected on the topic, "full text" chosen: its hits at once; a hit of the same
		// category shows in the same topic screen
		host.alert(wv, "fts:INR");
		assertTrue(host.top() instanceof SearchActivity);
		tap(R.id.search_lv, "Fluoxetine + Warfarin");
		// Same object: the open topic screen is reused, not a new one started.
		assertSame(record, host.top());
		assertShows("Drug Interactions\nFluoxetine + Warfarin\n");
	}

	@Test
	public void suggestionsCompleteTheLastWordAndSearchTheFullText() throws Exception {
		host.menu(R.id.action_search);
		// The suggestions show on the full-text tab.
		touch(R.id.fulltextTab);
		type(R.id.search_et, "risk of bleedin");
		// The row's own button copies the suggestion into the search field without running a
		// search.
		row(R.id.search_lv, "risk of bleeding", 0).findViewById(R.id.record_list_populate_search).performClick();
		assertEquals("risk of bleeding", ((EditText) host.screen().findViewById(R.id.search_et)).getText().toString());

		// text that is no valid query finds nothing
		type(R.id.search_et, "warfarin\"");
		host.click(R.id.search_btn);
		// The message comes from the string resource, so the check holds in any language.
		assertShows(host.top().getString(R.string.no_results) + "\n");
		// no hits: a note and the suggestions; a suggestion searches again
		type(R.id.search_et, "risk of bleedin");
		host.click(R.id.search_btn);
		assertShows(host.top().getString(R.string.no_results) + "\nrisk of bleeding\n");
		tap(R.id.search_lv, "risk of bleeding");
		assertFalse(host.texts().contains(host.top().getString(R.string.no_results)));
		// The leading "\n" makes sure the title starts a line, and "..." starts its snippet.
		assertShows("\nWarfarin + Aspirin\n...");
	}

	@Test
	public void calculatorsButtonOpensTheCalculatorsOfTheTopicsCategory() throws Exception {
		host.menu(R.id.action_search);
		type(R.id.search_et, "warfarin");
		tap(R.id.search_lv, "Warfarin");
		host.click(R.id.calculators_b);
		assertTrue(host.top() instanceof IndexActivity);
		assertShows("Body mass index (BMI)\nCalculators\n");
		// Two screens close here, the calculators index and then the topic, going back to the
		// search screen.
		host.top().finish();
		run();
		host.top().finish();
		run();

		// a category without calculators shows no button
		tap(R.id.search_lv, "Warfarin + Aspirin");
		// GONE, not merely INVISIBLE, so the button takes up no room.
		assertEquals(View.GONE, host.top().findViewById(R.id.calculators_b).getVisibility());
	}

	@Test
	public void calculatorsAreTheLowestIdOnesListingTheExactCategoryCode() throws Exception {
		Activity top = host.top();
		// The resource database is opened in place to add calculator rows the sample data lacks.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(top) + ResourceDB.DB_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);
		// extra: id^category codes^calculators' category^its index tab
		db.execSQL("INSERT INTO resources (id, type, version, extra) VALUES (290, 'CLC', 1, '2^77^9001^5'), (291, 'CLC', 1, '4^7,8^9002^3')");
		db.close();
		// 7 is an exact code in row 291's list "7,8", and 77 in row 290 doesn't match, so the
		// result is 9002 and tab 3.
		CalcRes calc = new CalcRes(top, 7);
		assertEquals("9002^3", calc.getCalcCatCode() + "^" + calc.getCalcIndexNum());
		// 9001 is row 290's calculators category, not one of its codes, so neither new row
		// matches; 9002 and tab 2 come from a row already in the sample data.
		calc = new CalcRes(top, 9001);
		assertEquals("9002^2", calc.getCalcCatCode() + "^" + calc.getCalcIndexNum());
		// 900 is a prefix of 9001 and 9002 but matches no code exactly, so there are no
		// calculators.
		assertFalse(new CalcRes(top, 900).hasCalcs());
	}

	@Test
	public void drugInteractionCheckerListsTheChosenDrugsInteractionsAndEffects() throws Exception {
		// the category installed by the first sync is known as the checker's in memory too
		assertTrue(CategoriesDB.getCategoriesDB(host.top()).getCategory(host.top(), 9003) instanceof DrugInteractionsCategory);
		// Drugs are picked by brand name; the interaction lists show generic names and drug
		// classes.
		openChecker("Coumadin", "Advil", "Prozac", "Percocet", "Lorazepam");
		host.click(R.id.dif_interactions_b);
		// Grouped by significance: four interactions among five drugs, with the "3: minor" group
		// following.
		assertShows("4 interactions, drugs chosen: 5\nSort by name\n1: major\nOxycodone (Opioid) + \nLorazepam (Benzodiazepine)\n"
				+ "Warfarin (Anticoagulant) + \nIbuprofen (NSAID)\n2: moderate\nFluoxetine (SSRI) + \nWarfarin (Anticoagulant)\n3: minor\n");
		// The button now offers the other order.
		host.click(R.id.dif_sort_b);
		assertShows("Sort by significance\nAcetaminophen (Analgesic) +\nWarfarin (Anticoagulant)\nFluoxetine (SSRI) +\nWarfarin (Anticoagulant)\n");
		// The effects view groups the drugs that share an effect.
		host.click(R.id.dif_effects_b);
		assertShows("Fluoxetine + Ibuprofen + Warfarin\nAdditive risk of bleeding.\nLorazepam + Oxycodone\n");
		host.click(R.id.dif_interactions_b);
		// Tapping this row leaves the checker on top; only the next tap opens a topic.
		tap(R.id.dif_interactions_lv, "Ibuprofen (NSAID) +");
		assertTrue(host.top() instanceof DIFActivity);
		tap(R.id.dif_interactions_lv, "Warfarin (Anticoagulant)");
		assertTrue(host.top() instanceof RecordActivity);
		assertShows("Drug Interactions\nWarfarin + Acetaminophen\n");
	}

	@Test
	public void drugInteractionCheckerKeepsTheChoiceShowsOneDrugAloneAndRemovesIt() throws Exception {
		openChecker("Advil", "Coumadin");
		// The checker is closed and opened again with no picks, to show that the choice is kept.
		host.top().finish();
		run();
		openChecker();
		assertShows("1 interaction, drugs chosen: 2\n");
		// A tap on a chosen drug shows its interactions with all drugs.
		tap(R.id.dif_selected_lv, "Advil");
		assertShows("Advil: 2 interactions\nSort by name\n1: major\nIbuprofen (NSAID) + \nWarfarin (Anticoagulant)\n2: moderate\n"
				+ "Ibuprofen (NSAID) + \nAspirin (Antiplatelet)\n");
		host.click(R.id.dif_effects_b);
		assertShows("Ibuprofen\nMay increase the risk of bleeding.\nIbuprofen\nMay irritate the stomach lining.\n");
		// Back returns to the interactions of the whole choice.
		host.backKey();
		assertShows("1 interaction, drugs chosen: 2\n");
		// A long tap removes the drug from the choice.
		row(R.id.dif_selected_lv, "Advil", 2);
		assertShows("No interactions, drugs chosen: 1\nChosen drugs (tap: that drug alone, long tap: remove)\nCoumadin\nAll drugs");
	}

	@Test
	public void checkerSortedByNameCountsADrugAddedLater() throws Exception {
		openChecker("Coumadin", "Advil", "Prozac");
		host.click(R.id.dif_interactions_b);
		// The order is switched to by name before the drug list is opened again.
		host.click(R.id.dif_sort_b);
		host.click(R.id.dif_drugs_b);
		tap(R.id.dif_all_lv, "Percocet");
		// The count includes the drug added while the list was sorted by name: three interactions
		// among four drugs.
		assertShows("3 interactions, drugs chosen: 4\n");
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletSearchDialogsOpenTheHit() throws Exception {
		host.menu(R.id.action_search);
		type(R.id.search_et, "warfarin +");
		assertShows("Warfarin + Acetaminophen\nInteractions\nWarfarin + Aspirin\nInteractions\n");
		tap(R.id.search_lv, "Warfarin + Aspirin");
		// On a tablet a search hit opens in the combined index-and-topic screen.
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertShows("Warfarin + Aspirin\n");
		// the search dialog of the topic screen shows a hit of the same category in that screen
		Activity topic = host.top();
		host.menu(R.id.action_search);
		type(R.id.search_et, "aspirin +");
		tap(R.id.search_lv, "Aspirin + Ibuprofen");
		// The dialog opened from the topic screen shows this hit in that same screen.
		assertSame(topic, host.top());
		assertShows("Drug Interactions\nAspirin + Ibuprofen\n");
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletCheckerListsTheChosenDrugsWithoutInteractions() throws Exception {
		// Opened by its visible name, not through the cats_lv list used on phones.
		host.tap("Drug Interactions");
		for (String drug : new String[] {"Coumadin", "Advil", "Zocor"})
			tap(R.id.dif_all_lv, drug);
		host.click(R.id.dif_interactions_b);
		// A chosen drug with no interactions is still listed, under "No interactions found".
		assertShows("1 interaction, drugs chosen: 3\nSort by name\n1: major\nWarfarin (Anticoagulant) + \nIbuprofen (NSAID)\n"
				+ "No interactions found\nZocor\n");
	}
}
