package com.quanetix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamPagerAdapter;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.exams.Question;
import com.quanetix.android.exams.ServerPolling;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ExamActivity extends AppCompatActivity {
	public static final String EXAM_LOG_TAG = "UB_EXAM";
	/**
	 * These ap: links are matched in examInfoWVC; the go-to-question link is a prefix followed by
	 * a zero-based index, so "ap:goToQuestion3" opens the fourth question.
	 */
	private static final String RESET_URL = "ap:reset";
	private static final String SUBMIT_URL = "ap:submit";
	private static final String GO_TO_QUESTION_URL = "ap:goToQuestion";
	/**
	 * Set in onCreate when the intent carries an exam_link extra, and read by linkToRecActivity to
	 * decide between returning a result and starting a new activity.
	 */
	private boolean comingFromRecActivity = false;

	private ViewFlipper vf = null;
	private WebView examIntroWV = null;
	private IndexRecord examIntroIR = null;
	private ViewPager vp = null;
	private WebView examInfoWV = null;
	private WebViewClient examInfoWVC = null;
	private ContentCategory cat = null;
	private RelativeLayout examInfoRL = null;
	private Exam exam = null;
	/**
	 * Stays -1 until initExam asks the progress database for a session.
	 */
	private int sessionId = -1;
	private String mode = null;
	private String instId = null;
	private ExamPagerAdapter epa = null;
	private boolean hitSubmitOnce = false;
	private RecordDBListModel favoritesModel = null;

	/**
	 * Set by the previous and next buttons, which call verify themselves, so onPageSelected skips
	 * its own verify once for that move.
	 */
	private boolean buttonClicked;
	/**
	 * Index of the last page seen by the page listener; it is the "from" index passed to verify on
	 * swipes and on back-key exit.
	 */
	private int previousPosition;
	private Menu m_menu;

	/**
	 * Passed to each new ExamPagerAdapter, so any message it sends re-renders both web pages and
	 * the question counter; returning false lets the Handler's own handleMessage run too.
	 */
	private Handler updateExamUIHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			updateExamUI();

			return false;
		}
	});
	/**
	 * Kept so that a reset from the summary page rebuilds the session with the same number of
	 * random questions.
	 */
	private int numRandQuestions;

	// =====================================================================
	// ==========Methods Inherited from Parent Class========================
	// =====================================================================

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The question pages are not restored: they are made again, with their adapter, when an exam
		// begins.
		super.onCreate(null);

		if (!UBActivity.getTabMode()) {
			// phone mode - if tablet mode then you can rotate device.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(R.drawable.img_nothing);
		setContentView(R.layout.exams_activity_rl);

		// Without extras, setup stops here, leaving only the layout and the action bar.
		Bundle info = getIntent().getExtras();
		if (info == null) {
			return;
		}
		vf = (ViewFlipper) findViewById(R.id.exams_vf);
		vp = (ViewPager) findViewById(R.id.exams_vp);
		examIntroWV = (WebView) findViewById(R.id.exam_intro_wv);
		examIntroWV.getSettings().setJavaScriptEnabled(true);
		examInfoWV = (WebView) findViewById(R.id.exam_info_wv);
		examInfoWV.getSettings().setJavaScriptEnabled(true);

		// The record extra must be an IndexRecord; its category supplies the Exam and its HTML
		// becomes the intro page.
		examIntroIR = (IndexRecord) info.get(IntentExtraField.record.name());
		cat = (ContentCategory) examIntroIR.getCategory(this);

		// The HTML is regenerated by reset followed by processHTML; updateExamUI repeats the same
		// sequence to refresh the page.
		examIntroIR.reset();
		examIntroIR.processHTML(this);
		String examIntroHTML = examIntroIR.getHTML();

		// This flag decides in linkToRecActivity whether a link returns a result or starts a new
		// activity.
		comingFromRecActivity = (info
				.getString(IntentExtraField.exam_link.name()) != null);

		// The exam may be null, which is why the guess handler below checks it before starting.
		exam = cat.getExam(this, examIntroIR.getExamId(this));
		updateActionBar();
		examIntroWV.loadDataWithBaseURL("", examIntroHTML, "", "", "");
		WebViewClient examIntroWVC = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("guess://")) {
					// guess://mode=study&random=20&instID=true&isInfoView=NO
					Log.i(EXAM_LOG_TAG, "guess url: " + url);
					url = url.replace("guess://", "http://");

					boolean isInfoView = false;
					int initialExamQuestionIndex = 0;
					try {
						URL myURL = new URL(url);

						String query = myURL.getQuery();
						if (query == null) {
							// parameters follow the scheme directly, with no question mark
							query = url.substring("http://".length());
						}
						String[] pairs = query.split("&");
						Map<String, String> m = new HashMap<String, String>();

						// Each pair is split at its first '=' and both halves are URL-decoded as
						// UTF-8, so "random=20" maps "random" to "20".
						for (String pair : pairs) {
							int idx = pair.indexOf("=");
							m.put(URLDecoder.decode(pair.substring(0, idx),
									"UTF-8"),
									URLDecoder.decode(pair.substring(idx + 1),
											"UTF-8"));
						}

						// Both alternatives require the mode key, so mode wins whenever present
						// and testMode is used only when mode is absent.
						if (m.containsKey("mode")
								&& !m.containsKey("testMode")
								|| m.containsKey("mode")
								&& m.containsKey("testMode")) {
							mode = m.get("mode");
						} else if (m.containsKey("testMode")) {
							mode = m.get("testMode");
						}

						ServerPolling.getInstance().setMode(mode);
						// if instId from UB, else use the mode
						if (m.containsKey("instID")) {
							instId = m.get("instID");
						} else {
							instId = mode;
						}

						// A non-numeric random value is swallowed and leaves the count at 0.
						numRandQuestions = 0;
						if (m.containsKey("random")) {
							try {
								numRandQuestions = Integer.parseInt(m
										.get("random"));
							} catch (NumberFormatException nfe) {
								nfe.toString();
							}
						}

						// Only the exact value "YES" opens the summary instead of the first
						// question page.
						isInfoView = m.get("isInfoView").equals("YES");
						// initExam returns the question index the pager should start on.
						if (exam != null) {
							initialExamQuestionIndex = initExam(instId,
									numRandQuestions);
						}
					} catch (MalformedURLException e) {
						Log.e(EXAM_LOG_TAG, e.toString());
					} catch (UnsupportedEncodingException e) {
						Log.e(EXAM_LOG_TAG, e.toString());
					} catch (NumberFormatException nfe) {
						Log.e(EXAM_LOG_TAG,
								"ExamActivity.onCreate: " + nfe.toString());
					}

					// This runs even when parsing failed with a caught exception, in which case
					// the exam starts at index 0 on the question pages.
					if (exam != null) {
						beginExam(exam, mode, initialExamQuestionIndex);
						if (isInfoView) {
							showExamSummary();
							vf.setDisplayedChild(2);
							int vpIndex = vp.getCurrentItem();
							epa.verify(vpIndex, vpIndex);
						} else {
							vf.setDisplayedChild(1);
						}
						// The menu depends on the displayed child, so it is rebuilt after every
						// screen change.
						invalidateOptionsMenu();
					}
				} else {
					linkToRecActivity(url, ExamActivity.this);
				}

				// Returning true keeps the intro WebView from navigating to any link itself.
				return true;
			}
		};
		examIntroWV.setWebViewClient(examIntroWVC);

		ViewPager.OnPageChangeListener vpOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			// For swipes, verify receives the page being left and the page reached; a button move
			// was already verified, so it only clears the flag and records the position.
			public void onPageSelected(int position) {

				if (buttonClicked) {
					buttonClicked = false;
					previousPosition = position;
					return;
				}

				epa.verify(previousPosition, position);
				previousPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}
		};

		vp.addOnPageChangeListener(vpOnPageChangeListener);

		ImageButton backIB = (ImageButton) findViewById(R.id.previous_b);
		backIB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (vp != null) {
					int i = vp.getCurrentItem();
					// On the first question, back returns to the intro page instead of moving the
					// pager.
					if (i == 0) {
						epa.verify(0, 0);
						vf.setDisplayedChild(0);
						invalidateOptionsMenu();
						return;
					}

					epa.verify(i, i - 1);
					buttonClicked = true;
					vp.setCurrentItem(i - 1);
				}
			}
		});

		ImageButton nextIB = (ImageButton) findViewById(R.id.next_b);
		nextIB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (vp != null) {
					int i = vp.getCurrentItem();
					int numQuestions = exam.getNumQuestions();
					// On the last question, next opens the summary; with 10 questions this happens
					// at index 9.
					if (i == (numQuestions - 1)) {
						epa.verify((numQuestions - 1), (numQuestions - 1));
						vf.setDisplayedChild(2);
						invalidateOptionsMenu();
						return;
					}

					epa.verify(i, i + 1);
					buttonClicked = true;
					vp.setCurrentItem(i + 1);
				}
			}
		});

		hitSubmitOnce = false;
		examInfoWVC = new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				ExamProgressDB examPDB;
				// In study mode a reset completes the current session, while other modes reset it;
				// either way initExam then fetches a session and reloads the questions before
				// returning to the intro.
				if (url.equals(RESET_URL)) {
					if (mode.equals("study")) {
						examPDB = ExamProgressDB.getDB(ExamActivity.this);
						examPDB.completeExam(exam.getUTID(), sessionId,
								instId, mode);
					} else {
						examPDB = ExamProgressDB.getDB(ExamActivity.this);
						examPDB.resetExam(exam.getUTID(), sessionId,
								instId);
					}

					initExam(instId, numRandQuestions);
					updateExamUI();
					vf.setDisplayedChild(0);
					invalidateOptionsMenu();
					return true;
				} else if (url.equals(SUBMIT_URL)) {
					examPDB = ExamProgressDB.getDB(ExamActivity.this);
					examPDB.completeExam(exam.getUTID(), sessionId, instId,
							mode);
					updateExamUI();
					Log.i("jjj", "examInfoWVC submit: " + url);
					return true;
				} else if (url.startsWith(GO_TO_QUESTION_URL)) {
					String str2 = url.substring(GO_TO_QUESTION_URL
							.length());
					int i = 0;
					try {
						i = Integer.parseInt(str2);
					} catch (NumberFormatException nfe) {
						Log.e(EXAM_LOG_TAG, nfe.toString());
					}

					beginExam(exam, mode, i);
					vf.setDisplayedChild(1);
					invalidateOptionsMenu();
					return true;
				}

				// Returning false lets the WebView load any other URL itself.
				return false;
			}
		};
		examInfoWV.setWebViewClient(examInfoWVC);

		// set up additional objects:
		favoritesModel = new RecordDBListModel(this,
				FavoritesDB.getInstance(this));
		RecordDBListModel historyModel = new RecordDBListModel(this,
				new HistoryDB(this));
		historyModel.addRecord(examIntroIR);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling runs only while the activity is in the foreground.
		ServerPolling.getInstance().startPolling(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ServerPolling.getInstance().stopPolling();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.exams, menu);
		m_menu = menu;

		int vfChildVisible = vf.getDisplayedChild();

		menu.findItem(R.id.action_home).setVisible(vfChildVisible == 0);
		menu.findItem(R.id.action_info).setVisible(vfChildVisible == 1);

		MenuItem favItem = menu.findItem(R.id.action_favorite);
		favItem.setVisible(vfChildVisible == 0);

		if (vfChildVisible == 0) {
			favItem.setIcon(favoritesModel.containsRecord(examIntroIR) ? R.drawable.btn_favorite_normal_on
					: R.drawable.btn_favorite_normal_off);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up first steps back one screen; only when already on the intro does it finish the
		// activity.
		if (id == android.R.id.home) {
			if (!goBack()) {
				finish();
				return true;
			}
		} else if (id == R.id.action_home) {
			// The go_home extra with RESULT_FIRST_USER tells the caller to return home as well.
			Intent data = new Intent();
			data.putExtra(UBActivity.IntentExtraField.go_home.name(),
					UBActivity.IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, data);
			finish();

			// analytics event:
			((UBAndroid) getApplication()).logFirebaseAnalyticsEvent(
					UBAndroid.AnalyticsView.home_btn, "",
					this.getClass().getSimpleName(), "");
			return true;
		} else if (id == R.id.action_favorite) {
			// Toggles the intro record in favorites, using the menu kept by onCreateOptionsMenu to
			// swap the icon.
			MenuItem mi = m_menu.findItem(R.id.action_favorite);
			if (!favoritesModel.containsRecord(examIntroIR)) {
				favoritesModel.addRecord(examIntroIR);
				mi.setIcon(R.drawable.btn_favorite_normal_on);
			} else {
				favoritesModel.remove(examIntroIR);
				mi.setIcon(R.drawable.btn_favorite_normal_off);
			}
		} else if (id == R.id.action_info) {
			showExamSummary();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle b = null;
		if (data != null) {
			b = data.getExtras();
		}

		// A go_home result from a child activity is passed up with the child's result code and
		// this activity finishes, so a chain of activities unwinds to home.
		if (b != null
				&& b.getString(IntentExtraField.go_home.name()) != null) {
			Intent bubleUpData = new Intent();
			bubleUpData.putExtra(UBActivity.IntentExtraField.go_home.name(),
					UBActivity.IntentExtraField.go_home.name());
			setResult(resultCode, bubleUpData);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// =====================================================================
	// ==========End Methods Inherited from Parent Class====================
	// =====================================================================

	private int initExam(String instanceId, int numRandomQuestions) {
		// now check for a sessionId from progress db
		ExamProgressDB examPDB = ExamProgressDB.getDB(this);
		// initExam looks up the session for this exam and instance, picks the questions for it
		// with the given random count, and returns the index from updateQuestionStatus as the
		// starting page.
		sessionId = examPDB.getExamSession(exam.getUTID(), instanceId, true);

		exam.setQuestionsForCurSession(this, sessionId, instanceId,
				numRandomQuestions);
		return exam.updateQuestionStatus(this, sessionId, instanceId);
	}

	private void updateActionBar() {
		ActionBar ab = getSupportActionBar();
		// A custom view replaces the default title; it shows the exam title, or stays blank when
		// no exam was found.
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		FrameLayout fl = (FrameLayout) getLayoutInflater().inflate(
				R.layout.exam_actionbar_title_fl, null);

		ab.setCustomView(fl);

		TextView titleTV = (TextView) fl.findViewById(R.id.tv);
		if (exam != null) {
			titleTV.setText(exam.title);
		}
	}

	private void beginExam(Exam examToShow, String examMode, int startQuestionIndex) {
		// beginExam resets page tracking and builds a new adapter with the current sessionId, so
		// initExam must have run first; index 0 needs no setCurrentItem because a new adapter
		// starts there.
		previousPosition = 0;
		buttonClicked = false;
		FragmentManager fm = getFragmentManager();
		epa = new ExamPagerAdapter(examToShow, fm, sessionId, examMode,
				instId, updateExamUIHandler);
		vp.setAdapter(epa);
		if (startQuestionIndex > 0)
			vp.setCurrentItem(startQuestionIndex);
		updateExamUI();
	}

	private void showExamSummary() {
		vf.setDisplayedChild(2);
		// Opening the summary verifies the current page against itself first.
		int vpIndex = vp.getCurrentItem();
		epa.verify(vpIndex, vpIndex);
		invalidateOptionsMenu();
	}

	private void updateExamUI() {
		// updateExamUI re-renders both web pages and the counter; on index 2 of 10 questions it
		// shows "3 of 10".
		examIntroIR.reset();
		examIntroIR.processHTML(this);
		String examIntroHTML = examIntroIR.getHTML();
		examIntroWV.loadDataWithBaseURL("", examIntroHTML, "", "", "");

		examInfoWV.loadDataWithBaseURL("", getExamInfoHTML(), "", "", "");

		int qNum = vp.getCurrentItem();
		int totalNumQuestions = exam.getNumQuestions();
		TextView qNumTV = (TextView) findViewById(R.id.q_num_tv);
		qNumTV.setText((qNum + 1) + " of " + totalNumQuestions);
	}

	private boolean goBack() {
		// goBack moves from the summary to the questions or from the questions to the intro, then
		// verifies the current page; on the intro it returns false.
		if (vf.getDisplayedChild() > 0) {
			vf.showPrevious();
			invalidateOptionsMenu();

			int vpIndex = vp.getCurrentItem();
			epa.verify(vpIndex, vpIndex);
			return true;
		}

		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed when a screen step happened; on the intro it verifies the
			// last page, then default handling runs.
			boolean status = goBack();

			if (status) {
				return true;
			} else {
				if (epa != null) {
					epa.verify(previousPosition, previousPosition);
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private String getExamInfoHTML() {

		// getExamInfoHTML builds the summary in three variants: study mode shows percent complete,
		// reset and answers marked correct or incorrect; a completed test shows score, reset and
		// the same marks; an open test shows percent complete, submit and only whether each
		// question is answered.
		String html = "", numberLink;

		// With no questions, a plain message replaces the summary and question 0 is never read.
		if (exam.getNumQuestions() <= 0) {
			return "<html>Could not find any questions for this test.</html>";
		}

		Question temp = exam.getQuestion(0);
		// The page head comes from the first question for the current mode.
		String head = temp.getHead(this, mode);
		int numQuestions = exam.getNumQuestions();
		html = "<div class=\"questions-box\">";

		// Add the title of the exam
		String body = "<body>";
		body += "<h1 class=\"test-summary-header\">" + exam.title
				+ "</h1>\n";

		// we display the study mode differently
		if (mode.equals("study")) {
			// text displaying progress
			body += "<p class=\"progress-text\"><strong>"
					+ Exam.formatFloat(exam.getPercentComplete())
					+ "% complete</strong></p>\n";

			// reset exam buttons
			body += "<div class=\"action-buttons\">\n"
					+ "<a href=\"ap:reset\" class=\"round-button prefix-icon\" id=\"reset-test\">↺</a>\n"
					+ "<a href=\"ap:reset\" class=\"round-button\">Reset</a>\n"
					+ "</div>\n";

			// summary README text
			body += "<p class=\"summary-description\">Review your answers by tapping on \n"
					+ "any of the questions below.</p>\n";

			// adding questions
			for (int questionIdx = 0; questionIdx < numQuestions; questionIdx++) {
				temp = exam.getQuestion(questionIdx);
				boolean isCorrect = temp.getIsCorrect();
				boolean isAnswered = temp.getIsAnswered();
				String cls = "unselected";
				if (isAnswered) {
					cls = isCorrect ? "correct" : "incorrect";
				}

				// Each link carries the zero-based index for ap:goToQuestion but shows the
				// one-based number, so question index 0 is labelled 1.
				numberLink = "<a href=\"" + GO_TO_QUESTION_URL + questionIdx
						+ "\" class=\"" + cls + "\">"
						+ (questionIdx + 1)
						+ "</a>\n";
				html += numberLink;
			}

			html += "</div>";
		} else {
			ExamProgressDB examPDB = ExamProgressDB.getDB(this);
			boolean isExamCompleted = examPDB.isExamCompleted(exam.getUTID(),
					sessionId, instId);
			if (isExamCompleted) {
				String progressText = "<p class=\"progress-text\"><strong>Score: "
						+ exam.getNumCorrect() + "/" + exam.getNumQuestions()
						+ "</strong></p>\n";
				body += progressText;

				String resetButton = "<div class=\"action-buttons\">\n"
						+ "<a href=\"ap:reset\" class=\"round-button prefix-icon\" id=\"reset-test\">↺</a>\n"
						+ "<a href=\"ap:reset\" class=\"round-button\">Reset</a>\n"
						+ "</div>\n";
				body += resetButton;

				// summary README text
				body += "<p class=\"summary-description\">Review your answers by tapping on \n"
						+ "any of the questions below.</p>\n";

				// adding questions
				for (int questionIdx = 0; questionIdx < numQuestions; questionIdx++) {
					temp = exam.getQuestion(questionIdx);
					boolean isCorrect = temp.getIsCorrect();
					boolean isAnswered = temp.getIsAnswered();
					String cls = "unselected";
					if (isAnswered) {
						cls = isCorrect ? "correct" : "incorrect";
					}

					numberLink = "<a href=\"" + GO_TO_QUESTION_URL
							+ questionIdx + "\" class=\"" + cls + "\">"
							+ (questionIdx + 1)
							+ "</a>\n";
					html += numberLink;
				}

				html += "</div>";
			} else {
				String progressText = "<p class=\"progress-text\"><strong>"
						+ Exam.formatFloat(exam.getPercentComplete())
						+ "% complete</strong></p>\n";
				body += progressText;

				String submitButton = "<div class=\"action-buttons\">\n"
						+ "<a href=\"ap:submit\" class=\"round-button prefix-icon green\">✓</a>\n"
						+ "<a href=\"ap:submit\" class=\"round-button green\">Submit</a>\n"
						+ "</div>\n";
				body += submitButton;

				// summary README text
				body += "<p class=\"summary-description\">Review your answers by tapping on \n"
						+ "any of the questions below.</p>\n";

				// adding questions
				for (int questionIdx = 0; questionIdx < numQuestions; questionIdx++) {
					// Before submission, correctness is not shown; an answered question is only
					// marked selected.
					boolean isAnswered = exam.getQuestion(questionIdx)
							.getIsAnswered();
					String cls = "unselected";
					if (isAnswered) {
						cls = "selected";
					}

					numberLink = "<a href=\"" + GO_TO_QUESTION_URL
							+ questionIdx + "\" class=\"" + cls + "\">"
							+ (questionIdx + 1)
							+ "</a>\n";
					html += numberLink;
				}

				html += "</div>";
			}
		}
		html += "</body>";
		// html already ends with the closing div and body tags, so the result is html, head, then
		// the body with the questions box inside it.
		html = "<html>" + head + body + html + "</html>";
		return html;
	}

	public static int examModeStringToInt(String mode) {
		// Matching ignores case; any other mode, study included, maps to 1.
		if (mode.equalsIgnoreCase("survey")) {
			return 3;
		} else if (mode.equalsIgnoreCase("test")) {
			return 2;
		} else {
			return 1;
		}
	}

	// Opens image links in an ImageActivity; other links either bubble up to
	// the calling record activity or launch a new record activity.
	public static void linkToRecActivity(String link, Activity activity) {
		// Every "batman:" occurrence is removed; image and category links open ImageActivity only
		// when processImageUrl yields exactly three parts, otherwise they fall through and are
		// treated as record links.
		String newUrl = link.replace("batman:", "");
		if (newUrl.startsWith("img:")
				|| newUrl.startsWith("cat:")
						|| BundleImage.isProperImageUrl(newUrl)) {
			String[] imgExtraInfo = BundleImage.processImageUrl(newUrl);
			if (imgExtraInfo != null && imgExtraInfo.length == 3) {
				Intent imageIntent = new Intent();
				imageIntent.setClass(activity,
						ImageActivity.class);
				imageIntent.putExtra(
						IntentExtraField.image_link_info.name(),
						imgExtraInfo);
				activity.startActivityForResult(imageIntent, 0);
				return;
			}
		}

		RecordUrl ru = new RecordUrl(newUrl);
		IndexRecord newRec = new IndexRecord(ru, null);

		Intent data = new Intent();
		data.putExtra(UBActivity.IntentExtraField.record.name(), newRec);

		// The activity passed in is cast to ExamActivity; when it came from a record activity, the
		// new record goes back as a result, otherwise a record activity chosen by tab mode is
		// started.
		if (((ExamActivity) activity).comingFromRecActivity) {
			activity.setResult(RESULT_FIRST_USER, data);
			activity.finish();
		} else {
			Class<?> recActivityClass = UBActivity.getTabMode() ? IndexAndRecActivity.class
					: RecordActivity.class;
			data.setClass(activity, recActivityClass);

			activity.startActivityForResult(data, 0);
		}
	}
}
