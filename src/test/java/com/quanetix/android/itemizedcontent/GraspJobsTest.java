/*
 * Drives the flashcard and practice-exam screens end to end, starting from a freshly registered
 * install, and checks both the visible texts and the HTML handed to each WebView. Every helper
 * reads `host.top()`, the activity currently in front, so a helper sees whichever screen the last
 * tap left showing. Robolectric's WebViews run no script, so the tests play the page's side.
 * `reply` pushes a `UB_VERIFY` alert through the app's chrome client, and a `link` tap or a manual
 * `onPageFinished` stands in for the page's own events. Exam tests must open an exam with
 * `openExam` before calling `page` or `reply`.
 */
package com.quanetix.android.itemizedcontent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.GraspStudyActivity;
import com.quanetix.android.Host;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.ServerTest;
import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.ExamPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Flashcard decks and exams, run from the app's start (registered and synced, on the home screen)
 * on the sample data: the Flashcards category (decks of Flashcards.sql) and Practice Exams (9004).
 * Pages are driven up to their WebViews: a page's link tap and its Guess script replies are handed
 * to the app's clients as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraspJobsTest extends ServerTest {
	/**
	 * Screen qualifiers for a large landscape device; tests configured with them get the two-pane
	 * `IndexAndRecActivity` layout instead of the phone screens.
	 */
	private static final String TABLET = "sw720dp-w1280dp-h800dp-land";
	/**
	 * Replaced before every test, so no deck progress, exam answers or activity stack carry over
	 * from one test to the next.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Registers against the test server inherited from `ServerTest`, which also supplies the
		// synced sample data the tests assert on.
		host = Host.registered(server);
	}

	private String text(int id) {
		// Throws a `ClassCastException` if the id is not a `TextView`, and a
		// `NullPointerException` if the top activity has no view with that id.
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private WebView web(int id) {
		return host.top().findViewById(id);
	}

	private static String html(WebView wv) {
		// Reads the data last passed to `loadDataWithBaseURL`, as recorded by Robolectric's
		// shadow; it fails with a null pointer if the view was only ever given URLs.
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	/** The exam page of question i+1. */
	private WebView page(int i) {
		// Exam pages live in framework fragments (`android.app`), not support-library ones, so the
		// activity's plain fragment manager is searched.
		for (android.app.Fragment f : host.top().getFragmentManager().getFragments()) {
			// Requiring an attached WebView skips fragments still registered at the same position
			// but no longer shown, so only the visible page for that question matches.
			if (f instanceof ExamPagerAdapter.WebViewFragment && ((ExamPagerAdapter.WebViewFragment) f).itemPosition == i
					&& ((ExamPagerAdapter.WebViewFragment) f).wv.getParent() != null) {
				return ((ExamPagerAdapter.WebViewFragment) f).wv;
			}
		}
		// `null` when no attached page exists at that position yet; callers then fail with a null
		// pointer inside `shadowOf` or `html`.
		return null;
	}

	/** The page's Guess script reply to the app's verify or reselect call. */
	private void reply(WebView wv, String choice, boolean correct) throws Exception {
		// Built by concatenation, so a choice must not contain a quote. The flag is sent as a
		// string: `reply(page(0), "B", true)` yields
		// `{"choice":"B","correct":"true","message":""}`.
		String json = "{\"choice\":\"" + choice + "\",\"correct\":\"" + correct + "\",\"message\":\"\"}";
		// A true return means the app's chrome client claimed the alert as a `UB_VERIFY` reply;
		// the `JsResult` listener does nothing because no dialog is involved.
		assertTrue(shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", "UB_VERIFY:" + json, new JsResult(r -> { })));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the exam screen updates 100 ms later
		// After the delayed update has run, the rest of the app's queued work is given time to
		// finish.
		host.run(5000);
	}

	/** The summary page's text after its head. */
	private String summary() {
		// `(?s)` lets `.` cross newlines, and the greedy match drops everything up to the last
		// `<body>`. For example, `<html><head>…</head><body>Score: 4/5` becomes `Score: 4/5`.
		return html(web(R.id.exam_info_wv)).replaceAll("(?s).*<body>", "");
	}

	private void openDeck(String name) throws Exception {
		host.tap("Flashcards", name);
	}

	private void openExam(String name, String guess) throws Exception {
		host.tap("Practice Exams", "Exams", name);
		assertTrue(host.top() instanceof ExamActivity);
		// The `guess:` link's query picks the mode; `isInfoView=YES` opens the summary page
		// instead of the questions, as the later tests use it.
		host.link(web(R.id.exam_intro_wv), guess);
	}

	/** The anticoagulation exam in test mode, its five questions answered, the second wrongly. */
	private void answerTheTest() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=test&isInfoView=NO");
		// One entry per question of this five-question exam; `A,C` is a multi-choice answer.
		String[] choices = { "B", "A", "A,C", "A", "B" };
		for (int i = 0; i < 5; i++) {
			// Next makes the app ask the current page for its answer with a verify call. The reply
			// below is that answer, and only after it does the screen move on, so `page(i)` is the
			// page that was asked.
			host.click(R.id.next_b);
			// Only the second question (i == 1) is marked wrong, which is why a submitted test
			// later scores 4/5.
			reply(page(i), choices[i], i != 1);
		}
	}

	@Test
	public void flashcardDbDownloadedDuringSyncGivesTheDeckList() throws Exception {
		// The flashcard database must already be non-empty before any tap, proving it arrived with
		// registration's sync.
		assertTrue(new File(UBActivity.getDataDir(host.top()) + "Flashcards.db").length() > 0);
		host.tap("Flashcards");
		assertTrue(host.top() instanceof IndexActivity);
		// Each deck row shows its percentage above its name, and the deck list ends with the
		// screen's own title and buttons.
		assertEquals("0.0%\nAnticoagulants\n0.0%\nHeart physiology\n0.0%\nNew deck\nFlashcards\nSearch\nHome\n", host.texts());
		host.tap("New deck");
		assertTrue(host.texts(), host.texts().contains("This deck has no cards yet."));
	}

	@Test
	public void studyADeckFlipRightWrongDoneAndReset() throws Exception {
		openDeck("Anticoagulants");
		assertTrue(host.top() instanceof GraspStudyActivity);
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("Which enzyme does aspirin inhibit irreversibly?"));
		host.click(R.id.grasp_rotate_b);
		// The answer is wrapped as a complete HTML document starting with a table, not loaded as a
		// bare fragment.
		assertTrue(html(web(R.id.flash_card_answer_web_view)).startsWith("<html><table"));
		assertTrue(html(web(R.id.flash_card_answer_web_view)).contains("Cyclooxygenase (COX-1 and COX-2)."));
		assertTrue(html(web(R.id.flash_card_notes_web_view)).contains("Low doses act mainly on platelet COX-1."));
		host.click(R.id.grasp_got_it_right_b);
		// One right answer moves the deck's progress from 0 to 6.2%; the deck list repeats this
		// figure once the study screen closes.
		assertEquals("(6.2%)", text(R.id.deck_progress_tv));
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("works against which vitamin?"));
		// a fling to the left is a wrong answer: the card goes back, the progress stays
		WebView question = web(R.id.flash_card_question_web_view);
		// `MotionEvent.obtain` takes down time, event time, action, x, y and meta state. The
		// finger moves left from x=380 through 230 to 60 within 20 ms, which reads as a fling.
		long t = 1000;
		question.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 380, 300, 0));
		question.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 230, 300, 0));
		question.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 300, 0));
		host.run(5000);
		assertEquals("(6.2%)", text(R.id.deck_progress_tv));
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("How is serious bleeding on warfarin reversed?"));
		// Ends as soon as the done panel shows; the bound of 20 stops the loop if it never does.
		for (int i = 0; i < 20 && !host.top().findViewById(R.id.grasp_done_studying_ll).isShown(); i++) {
			host.click(R.id.grasp_got_it_right_b);
		}
		assertEquals("(100%)", text(R.id.deck_progress_tv));
		assertTrue(host.texts().contains("You know every card of this deck.\nReset\n"));
		host.tap("Reset");
		// The study screen writes progress as `(0%)` while the deck list writes `0.0%`, so each
		// assertion matches its own screen's format.
		assertEquals("(0%)", text(R.id.deck_progress_tv));
		assertTrue(host.top().findViewById(R.id.flash_card_question_web_view).isShown());
		host.click(R.id.grasp_got_it_right_b);
		// Closing the study screen returns to the deck list, which shows the single right answer
		// given after the reset.
		host.top().finish();
		host.run(5000);
		assertTrue(host.texts(), host.texts().startsWith("6.2%\nAnticoagulants\n0.0%\nHeart physiology\n"));
	}

	@Test
	public void deckInfoDialogShowsTheDeckAndResetsIt() throws Exception {
		openDeck("Anticoagulants");
		host.click(R.id.grasp_got_it_right_b);
		host.click(R.id.deck_info_b);
		assertEquals("Anticoagulants\nHow the common anticoagulant and antiplatelet drugs work and are reversed.\n"
				+ "4 cards, by Sample Author, 2024-01-15\nProgress: 6.2%\nReset\n", host.texts());
		// readable: as wide as the screen, not a strip
		assertEquals(host.top().getWindow().getDecorView().getWidth(), Host.dialog().getWindow().getDecorView().getWidth());
		host.tap("Reset");
		assertTrue(host.texts().contains("Progress: 0%\n"));
		// Only after the dialog closes does the study screen's progress label pick up the reset.
		Host.dialog().dismiss();
		host.run(3000);
		assertEquals("(0%)", text(R.id.deck_progress_tv));
	}

	@Test
	public void linkInAnAnswerOpensTheRecordAndHomeGoesHome() throws Exception {
		openDeck("Anticoagulants");
		// Three right answers bring up the fourth card, the one whose answer holds the record
		// link.
		for (int i = 0; i < 3; i++) {
			host.click(R.id.grasp_got_it_right_b);
		}
		host.click(R.id.grasp_rotate_b);
		WebView answer = web(R.id.flash_card_answer_web_view);
		assertTrue(html(answer).contains("slow the clotting cascade"));
		// Robolectric never finishes a page load, so the test reports it by hand with the page's
		// base URL. That is what makes the app fill in the record title below.
		shadowOf(answer).getWebViewClient().onPageFinished(answer, shadowOf(answer).getLastLoadDataWithBaseURL().baseUrl);
		host.run(3000);
		assertEquals("Anticoagulants overview", text(R.id.record_title_tv));
		host.link(answer, "batman:1004");
		assertTrue(host.top() instanceof RecordActivity);
		assertTrue(host.texts(), host.texts().contains("Warfarin\n"));
		host.menu(R.id.home_button);
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void quickFlipShowsTheFormattedAnswer() throws Exception {
		openDeck("Heart physiology");
		// Twenty rounds of Wrong, a 400 ms wait and an immediate flip. Each flip must show a full
		// HTML answer even while the next card's answer is still being prepared.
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
		host.tap("Practice Exams", "Exams", "Anticoagulation practice exam");
		// Inside the intro's HTML the `&` is escaped as `&amp;`, while `host.link` is given the
		// unescaped URL the WebView would report.
		assertTrue(html(web(R.id.exam_intro_wv)).contains("<a href=\"guess://exam?mode=study&amp;isInfoView=NO\">Study</a>"));
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=study&isInfoView=NO");
		assertEquals("1 of 5", text(R.id.q_num_tv));
		assertTrue(html(page(0)).contains("Which enzyme does aspirin inhibit irreversibly?"));
		assertTrue(html(page(0)).contains("var Guess = {"));
		reply(page(0), "B", true);
		host.click(R.id.next_b);
		// Next asks the shown page for its answer with `Guess.verify(false)` and waits; the exam
		// only moves to question 2 after the reply that follows.
		assertTrue(shadowOf(page(0)).getLastLoadedUrl().contains("Guess.verify(false)"));
		reply(page(0), "B", true);
		assertEquals("2 of 5", text(R.id.q_num_tv));
		reply(page(1), "A", false);
		host.menu(R.id.action_info);
		// Two of five questions answered gives 40.00%.
		assertTrue(summary().contains("40.00% complete"));
		assertTrue(summary().contains("<a href=\"ap:goToQuestion0\" class=\"correct\">1</a>\n<a href=\"ap:goToQuestion1\" class=\"incorrect\">2</a>"));
		// The reset returns to the intro, which is why the summary is reopened through the intro's
		// info link.
		host.link(web(R.id.exam_info_wv), "ap:reset");
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=study&isInfoView=YES");
		assertTrue(summary().contains("0.00% complete"));
		// the link's other form: the parameters right after the scheme
		host.menu(android.R.id.home);
		host.link(web(R.id.exam_intro_wv), "guess://mode=study&isInfoView=NO");
		assertEquals("1 of 5", text(R.id.q_num_tv));
	}

	@Test
	public void testModeSubmitsScoresAndResumes() throws Exception {
		answerTheTest();
		assertTrue(summary().contains("100% complete"));
		// Submitting scores the five answers: four right, one wrong.
		host.link(web(R.id.exam_info_wv), "ap:submit");
		assertTrue(summary().contains("Score: 4/5"));
		host.link(web(R.id.exam_info_wv), "ap:goToQuestion1");
		WebView second = page(1);
		// When the reviewed page reports its load finished, the app replays the stored choice `A`
		// into it through the `Guess` script.
		shadowOf(second).getWebViewClient().onPageFinished(second, "");
		assertEquals("javascript: alert('UB_VERIFY:' + JSON.stringify(Guess.reselect('A', true)));Guess.showCorrectAnswers('A');",
				shadowOf(second).getLastLoadedUrl());
		// the quick test asks 3 of the questions at random, and resumes them after the next answered
		host.menu(android.R.id.home);
		// `instID=quick` keeps this three-question random test apart from the full test's answers
		// and score.
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=test&random=3&instID=quick&isInfoView=NO");
		assertEquals("1 of 3", text(R.id.q_num_tv));
		// The first question's body is kept so the resumed quick test can be checked for the same
		// random selection.
		String first = html(page(0)).replaceAll("(?s).*<body>", "");
		reply(page(0), "A", false);
		host.menu(android.R.id.home);
		// The first home press goes from the exam to its intro, the second from the intro to the
		// exam list.
		host.menu(android.R.id.home);
		assertTrue(host.top() instanceof IndexActivity);
		host.tap("Anticoagulation practice exam");
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=test&isInfoView=YES");
		// The quick test left the full test's submitted score alone.
		assertTrue(summary().contains("Score: 4/5"));
		host.menu(android.R.id.home);
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=test&random=3&instID=quick&isInfoView=NO");
		assertEquals("2 of 3", text(R.id.q_num_tv));
		// Resuming starts at the unanswered second question, yet page 0 still holds the first
		// question shown before, so the random pick was stored.
		assertEquals(first, html(page(0)).replaceAll("(?s).*<body>", ""));
	}

	@Test
	public void aSubmittedTestKeepsItsScoreOnReview() throws Exception {
		answerTheTest();
		host.link(web(R.id.exam_info_wv), "ap:submit");
		host.menu(android.R.id.home);
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=test&isInfoView=YES");
		host.link(web(R.id.exam_info_wv), "ap:goToQuestion1");
		// the page shows the answer given and the right one; the right one chosen, Next
		reply(page(1), "A", false);
		host.click(R.id.next_b);
		reply(page(1), "B", true);
		host.menu(R.id.action_info);
		assertTrue(summary(), summary().contains("Score: 4/5"));
	}

	@Test
	public void anExamOpenedOverAnotherLeavesItsPagesAndLinksAlone() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=study&isInfoView=NO");
		Activity first = host.top();
		reply(page(0), "B", true);
		assertTrue(html(page(0)).contains("See <a href=\"batman:4003\">"));
		host.link(page(0), "batman:4003");
		assertTrue(host.top() instanceof RecordActivity);
		WebView reading = Host.find(host.top().getWindow().getDecorView(), WebView.class);
		assertTrue(html(reading).contains("<a href=\"batman:4002\">Course feedback</a>"));
		host.link(reading, "batman:4002");
		assertTrue(host.texts(), host.texts().contains("Course feedback"));
		host.link(web(R.id.exam_intro_wv), "guess://exam?mode=survey&instID=feedback&isInfoView=NO");
		// The feedback survey, opened from a record over the first exam, has three questions of
		// its own.
		assertEquals("1 of 3", text(R.id.q_num_tv));
		reply(page(0), "A", true);
		host.top().finish();
		host.run(3000);
		host.top().finish();
		host.run(3000);
		// Closing the survey and the record must return to the very same exam activity, not a new
		// one.
		assertSame(first, host.top());
		host.click(R.id.next_b);
		// Question 1 was answered before the survey opened; its pages and answers must still be in
		// place.
		reply(page(0), "B", true);
		assertEquals("2 of 5", text(R.id.q_num_tv));
		reply(page(1), "C", true);
		host.menu(R.id.action_info);
		// Two answered questions again give 40.00%, so the survey's answer did not count toward
		// this exam.
		assertTrue(summary().contains("40.00% complete"));
		host.menu(android.R.id.home);
		host.menu(android.R.id.home);
		assertTrue(html(web(R.id.exam_intro_wv)).contains("Reading: <a href=\"batman:4003\">"));
		host.link(web(R.id.exam_intro_wv), "batman:4003");
		assertTrue(host.top() instanceof RecordActivity);
	}

	@Test
	public void swipingAsksEveryPageLeftForItsAnswer() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=study&isInfoView=NO");
		ViewPager pager = host.top().findViewById(R.id.exams_vp);
		for (int i = 1; i < 5; i++) {
			WebView left = page(i - 1);
			// A smooth scroll to the next page; the page just left must be sent
			// `Guess.verify(false)` so its answer is collected.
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
		// On a tablet the deck opens in the two-pane activity, beside its list, rather than in
		// `GraspStudyActivity`.
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertTrue(html(web(R.id.flash_card_question_web_view)).contains("Which enzyme does aspirin inhibit irreversibly?"));
		host.click(R.id.grasp_rotate_b);
		assertTrue(html(web(R.id.flash_card_answer_web_view)).contains("Cyclooxygenase (COX-1 and COX-2)."));
		host.click(R.id.grasp_got_it_right_b);
		// The study pane and the deck list are shown together, and both show the same 6.2%.
		assertTrue(host.texts(), host.texts().contains("(6.2%)\nAnticoagulants\nWrong\nFlip\nRight\n6.2%\nAnticoagulants\n0.0%\nHeart physiology\n"));
		host.click(R.id.deck_info_b);
		assertTrue(host.texts().contains("4 cards, by Sample Author, 2024-01-15\nProgress: 6.2%\n"));
		host.tap("Reset");
		Host.dialog().dismiss();
		host.run(3000);
		assertTrue(host.texts(), host.texts().contains("(0%)\nAnticoagulants\nWrong\nFlip\nRight\n0.0%\nAnticoagulants\n"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletExamLinkShowsTheRecordBesideTheIndex() throws Exception {
		openExam("Anticoagulation practice exam", "guess://exam?mode=study&isInfoView=NO");
		reply(page(0), "B", true);
		// Previous from the first question goes back to the intro, whose reading link is tapped
		// next.
		host.click(R.id.previous_b);
		host.link(web(R.id.exam_intro_wv), "batman:4003");
		assertTrue(host.top() instanceof IndexAndRecActivity);
		assertTrue(html(Host.find(host.top().findViewById(R.id.record_layout), WebView.class)).contains("slow the clotting cascade"));
	}
}
