package com.quanetix.android.itemizedcontent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.GraspStudyActivity;
import com.quanetix.android.Host;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.ExamPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Flashcard decks and exams, run from the app's start (registered and synced, on the home screen)
 * on the sample data: the Flashcards category (decks of Flashcards.sql) and Practice Exams (9004).
 * Pages are driven up to their WebViews: a page's link tap and its Guess script replies are handed
 * to the app's clients as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraspJobsTest {
	private static final String TABLET = "sw720dp-w1280dp-h800dp-land";
	private StubServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		host = Host.registered(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Taps the button or list row showing the text (scrolled to, if the list shows it not). */
	private void tap(String text) throws Exception {
		View v = find(host.screen(), text, false);
		if (v == null) {
			v = find(host.screen(), text, true);
			assertNotNull(text + " not on screen:\n" + host.texts(), v);
		}
		while (!(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		host.run(20000);
	}

	/** The view showing the text; with rows, the list's rows out of sight too, scrolled to. */
	private static View find(View v, String text, boolean rows) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (rows && v instanceof ListView && v.isShown()) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				if (has(list.getAdapter().getView(i, null, list), text)) {
					list.setSelection(i);
					shadowOf(Looper.getMainLooper()).idle();
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
					return find(list, text, false);
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text, rows);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean has(View v, String text) {
		boolean has = v instanceof TextView && ((TextView) v).getText().toString().equals(text);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			has |= has(((ViewGroup) v).getChildAt(i), text);
		}
		return has;
	}

	private void click(int id) throws Exception {
		host.top().findViewById(id).performClick();
		host.run(5000);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private WebView web(int id) {
		return host.top().findViewById(id);
	}

	private static String html(WebView wv) {
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	/** A tap on a link of the page. */
	private void link(WebView wv, String url) throws Exception {
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		host.run(10000);
	}

	/** The exam page of question i+1. */
	private WebView page(int i) {
		for (android.app.Fragment f : host.top().getFragmentManager().getFragments()) {
			if (f instanceof ExamPagerAdapter.WebViewFragment && ((ExamPagerAdapter.WebViewFragment) f).itemPosition == i
					&& ((ExamPagerAdapter.WebViewFragment) f).wv.getParent() != null) {
				return ((ExamPagerAdapter.WebViewFragment) f).wv;
			}
		}
		return null;
	}

	/** The page's Guess script reply to the app's verify or reselect call. */
	private void reply(WebView wv, String choice, boolean correct) throws Exception {
		String json = "{\"choice\":\"" + choice + "\",\"correct\":\"" + correct + "\",\"message\":\"\"}";
		assertTrue(shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", "UB_VERIFY:" + json, new JsResult(r -> { })));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the exam screen updates 100 ms later
		host.run(5000);
	}

	private void menu(int id) throws Exception {
		Activity top = host.top();
		top.onOptionsItemSelected(id == android.R.id.home ? new RoboMenuItem(id) : shadowOf(top).getOptionsMenu().findItem(id));
		host.run(5000);
	}

	/** The summary page's text after its head. */
	private String summary() {
		return html(web(R.id.exam_info_wv)).replaceAll("(?s).*<body>", "");
	}

	private void openDeck(String name) throws Exception {
		tap("Flashcards");
		tap(name);
	}

	private void openExam(String name, String guess) throws Exception {
		tap("Practice Exams");
		tap("Exams");
		tap(name);
		assertTrue(host.top() instanceof ExamActivity);
		link(web(R.id.exam_intro_wv), guess);
	}

	@Test
	public void flashcardDbDownloadedDuringSyncGivesTheDeckList() throws Exception {
		assertTrue(new File(UBActivity.getDataDir(host.top()) + "Flashcards.db").length() > 0);
		tap("Flashcards");
		assertTrue(host.top() instanceof IndexActivity);
		assertEquals("0.0%\nAnticoagulants\n0.0%\nHeart physiology\n0.0%\nNew deck\nFlashcards\nSearch\nHome\n", host.texts());
		tap("New deck");
		assertTrue(host.texts(), host.texts().contains("This deck has no cards yet."));
	}

	@Test
	public void studyADeckFlipRightWrongDoneAndReset() throws Exception {
		openDeck("Anticoagulants");
		assertTrue(host.top() instanceof GraspStudyActivity);
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("Which enzyme does aspirin inhibit irreversibly?"));
		click(R.id.grasp_rotate_b);
		assertTrue(html(web(R.id.flash_card_answer_web_view)).startsWith("<html><table"));
		assertTrue(html(web(R.id.flash_card_answer_web_view)).contains("Cyclooxygenase (COX-1 and COX-2)."));
		assertTrue(html(web(R.id.flash_card_notes_web_view)).contains("Low doses act mainly on platelet COX-1."));
		click(R.id.grasp_got_it_right_b);
		assertEquals("(6.2%)", text(R.id.deck_progress_tv));
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("works against which vitamin?"));
		// a fling to the left is a wrong answer: the card goes back, the progress stays
		WebView question = web(R.id.flash_card_question_web_view);
		long t = 1000;
		question.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 380, 300, 0));
		question.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 230, 300, 0));
		question.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 300, 0));
		host.run(5000);
		assertEquals("(6.2%)", text(R.id.deck_progress_tv));
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("How is serious bleeding on warfarin reversed?"));
		for (int i = 0; i < 20 && !host.top().findViewById(R.id.grasp_done_studying_ll).isShown(); i++) {
			click(R.id.grasp_got_it_right_b);
		}
		assertEquals("(100%)", text(R.id.deck_progress_tv));
		assertTrue(host.texts().contains("You know every card of this deck.\nReset\n"));
		tap("Reset");
		assertEquals("(0%)", text(R.id.deck_progress_tv));
		assertTrue(host.top().findViewById(R.id.flash_card_question_web_view).isShown());
		click(R.id.grasp_got_it_right_b);
		host.top().finish();
		host.run(5000);
		assertTrue(host.texts(), host.texts().startsWith("6.2%\nAnticoagulants\n0.0%\nHeart physiology\n"));
	}

	@Test
	public void deckInfoDialogShowsTheDeckAndResetsIt() throws Exception {
		openDeck("Anticoagulants");
		click(R.id.grasp_got_it_right_b);
		click(R.id.deck_info_b);
		assertEquals("Anticoagulants\nHow the common anticoagulant and antiplatelet drugs work and are reversed.\n"
				+ "4 cards, by Sample Author, 2024-01-15\nProgress: 6.2%\nReset\n", host.texts());
		// readable: as wide as the screen, not a strip
		assertEquals(host.top().getWindow().getDecorView().getWidth(), Host.dialog().getWindow().getDecorView().getWidth());
		tap("Reset");
		assertTrue(host.texts().contains("Progress: 0%\n"));
		Host.dialog().dismiss();
		host.run(3000);
		assertEquals("(0%)", text(R.id.deck_progress_tv));
	}

	@Test
	public void linkInAnAnswerOpensTheRecordAndHomeGoesHome() throws Exception {
		openDeck("Anticoagulants");
		for (int i = 0; i < 3; i++) {
			click(R.id.grasp_got_it_right_b);
		}
		click(R.id.grasp_rotate_b);
		WebView answer = web(R.id.flash_card_answer_web_view);
		assertTrue(html(answer).contains("slow the clotting cascade"));
		shadowOf(answer).getWebViewClient().onPageFinished(answer, shadowOf(answer).getLastLoadDataWithBaseURL().baseUrl);
		host.run(3000);
		assertEquals("Anticoagulants overview", text(R.id.record_title_tv));
		link(answer, "batman:1004");
		assertTrue(host.top() instanceof RecordActivity);
		assertTrue(host.texts(), host.texts().contains("Warfarin\n"));
		menu(R.id.home_button);
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void quickFlipShowsTheFormattedAnswer() throws Exception {
		openDeck("Heart physiology");
		for (int i = 0; i < 20; i++) {
			host.top().findViewById(R.id.grasp_got_it_wrong_b).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			// flipped as soon as the next card shows, while its answer is being readied
			host.top().findViewById(R.id.grasp_rotate_b).performClick();
			assertTrue(html(web(R.id.flash_card_answer_web_view)), html(web(R.id.flash_card_answer_web_view)).startsWith("<html>"));
			host.top().findViewById(R.id.grasp_rotate_b).performClick();
		}
	}

	@Test
	public void studyModeChecksAnswersAndResets() throws Exception {
		tap("Practice Exams");
		tap("Exams");
		tap("Anticoagulation practice exam");
		assertTrue(html(web(R.id.exam_intro_wv)).contains("<a href=\"guess://exam?mode=study&amp;isInfoView=NO\">Study</a>"));
		link(web(R.id.exam_intro_wv), "guess://exam?mode=study&isInfoView=NO");
		assertEquals("1 of 5", text(R.id.q_num_tv));
		assertTrue(html(page(0)).contains("Which enzyme does aspirin inhibit irreversibly?"));
		assertTrue(html(page(0)).contains("var Guess = {"));
		reply(page(0), "B", true);
		click(R.id.next_b);
		assertTrue(shadowOf(page(0)).getLastLoadedUrl().contains("Guess.verify(false)"));
		reply(page(0), "B", true);
		assertEquals("2 of 5", text(R.id.q_num_tv));
		reply(page(1), "A", false);
		menu(R.id.action_info);
		assertTrue(summary().contains("40.00% complete"));
		assertTrue(summary().contains("<a href=\"ap:goToQuestion0\" class=\"correct\">1</a>\n<a href=\"ap:goToQuestion1\" class=\"incorrect\">2</a>"));
		link(web(R.id.exam_info_wv), "ap:reset");
		link(web(R.id.exam_intro_wv), "guess://exam?mode=study&isInfoView=YES");
		assertTrue(summary().contains("0.00% complete"));
	}

	@Test
	public void testModeSubmitsScoresAndResumes() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=test&isInfoView=NO");
		String[] choices = { "B", "A", "A,C", "A", "B" };
		for (int i = 0; i < 5; i++) {
			click(R.id.next_b);
			reply(page(i), choices[i], i != 1);
		}
		assertTrue(summary().contains("100% complete"));
		link(web(R.id.exam_info_wv), "ap:submit");
		assertTrue(summary().contains("Score: 4/5"));
		link(web(R.id.exam_info_wv), "ap:goToQuestion1");
		WebView second = page(1);
		shadowOf(second).getWebViewClient().onPageFinished(second, "");
		assertEquals("javascript: alert('UB_VERIFY:' + JSON.stringify(Guess.reselect('A', true)));Guess.showCorrectAnswers('A');",
				shadowOf(second).getLastLoadedUrl());
		// the quick test asks 3 of the questions at random, and resumes them after the next answered
		menu(android.R.id.home);
		link(web(R.id.exam_intro_wv), "guess://exam?mode=test&random=3&instID=quick&isInfoView=NO");
		assertEquals("1 of 3", text(R.id.q_num_tv));
		String first = html(page(0)).replaceAll("(?s).*<body>", "");
		reply(page(0), "A", false);
		menu(android.R.id.home);
		menu(android.R.id.home);
		assertTrue(host.top() instanceof IndexActivity);
		tap("Anticoagulation practice exam");
		link(web(R.id.exam_intro_wv), "guess://exam?mode=test&isInfoView=YES");
		assertTrue(summary().contains("Score: 4/5"));
		menu(android.R.id.home);
		link(web(R.id.exam_intro_wv), "guess://exam?mode=test&random=3&instID=quick&isInfoView=NO");
		assertEquals("2 of 3", text(R.id.q_num_tv));
		assertEquals(first, html(page(0)).replaceAll("(?s).*<body>", ""));
	}

	@Test
	public void anExamOpenedOverAnotherLeavesItsPagesAndLinksAlone() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=study&isInfoView=NO");
		Activity first = host.top();
		reply(page(0), "B", true);
		assertTrue(html(page(0)).contains("See <a href=\"batman:4003\">"));
		link(page(0), "batman:4003");
		assertTrue(host.top() instanceof RecordActivity);
		WebView reading = firstWeb(host.top().getWindow().getDecorView());
		assertTrue(html(reading).contains("<a href=\"batman:4002\">Course feedback</a>"));
		link(reading, "batman:4002");
		assertTrue(host.texts(), host.texts().contains("Course feedback"));
		link(web(R.id.exam_intro_wv), "guess://exam?mode=survey&instID=feedback&isInfoView=NO");
		assertEquals("1 of 3", text(R.id.q_num_tv));
		reply(page(0), "A", true);
		host.top().finish();
		host.run(3000);
		host.top().finish();
		host.run(3000);
		assertSame(first, host.top());
		click(R.id.next_b);
		reply(page(0), "B", true);
		assertEquals("2 of 5", text(R.id.q_num_tv));
		reply(page(1), "C", true);
		menu(R.id.action_info);
		assertTrue(summary().contains("40.00% complete"));
		menu(android.R.id.home);
		menu(android.R.id.home);
		assertTrue(html(web(R.id.exam_intro_wv)).contains("Reading: <a href=\"batman:4003\">"));
		link(web(R.id.exam_intro_wv), "batman:4003");
		assertTrue(host.top() instanceof RecordActivity);
	}

	private static WebView firstWeb(View v) {
		if (v instanceof WebView && v.isShown()) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = firstWeb(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void swipingAsksEveryPageLeftForItsAnswer() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=study&isInfoView=NO");
		ViewPager pager = host.top().findViewById(R.id.exams_vp);
		for (int i = 1; i < 5; i++) {
			WebView left = page(i - 1);
			pager.setCurrentItem(i, true);
			host.run(3000);
			assertEquals("page " + i, "javascript: alert('UB_VERIFY:' + JSON.stringify(Guess.verify(false)))",
					shadowOf(left).getLastLoadedUrl());
		}
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletStudiesADeckBesideItsList() throws Exception {
		openDeck("Anticoagulants");
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("Which enzyme does aspirin inhibit irreversibly?"));
		click(R.id.grasp_rotate_b);
		assertTrue(html(web(R.id.flash_card_answer_web_view)).contains("Cyclooxygenase (COX-1 and COX-2)."));
		click(R.id.grasp_got_it_right_b);
		assertTrue(host.texts(), host.texts().contains("(6.2%)\nAnticoagulants\nWrong\nFlip\nRight\n6.2%\nAnticoagulants\n0.0%\nHeart physiology\n"));
		click(R.id.deck_info_b);
		assertTrue(host.texts().contains("4 cards, by Sample Author, 2024-01-15\nProgress: 6.2%\n"));
		tap("Reset");
		Host.dialog().dismiss();
		host.run(3000);
		assertTrue(host.texts(), host.texts().contains("(0%)\nAnticoagulants\nWrong\nFlip\nRight\n0.0%\nAnticoagulants\n"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletExamLinkShowsTheRecordBesideTheIndex() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=study&isInfoView=NO");
		reply(page(0), "B", true);
		click(R.id.previous_b);
		link(web(R.id.exam_intro_wv), "batman:4003");
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertTrue(html(firstWeb(host.top().findViewById(R.id.record_layout))).contains("slow the clotting cascade"));
	}
}
