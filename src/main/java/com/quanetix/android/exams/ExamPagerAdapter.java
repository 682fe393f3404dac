/*
 * Backs a pager of exam questions where each page is a WebViewFragment that shows one question's
 * HTML in a JavaScript-enabled WebView. The adapter keeps a small sorted map of the fragments near
 * the current page, so that verify can reach the question being left. The page's script sends
 * results back as an alert carrying VERIFY_PREFIX and JSON, which ExamWCClient stores in
 * ExamProgressDB before refreshing the question status and the exam UI. When a page finishes
 * loading, ExamWebViewClient reselects any saved answer. The fragments read exam, mode, sessionId
 * and instId through epa, so instantiateItem has to set epa before they use it.
 */
package com.quanetix.android.exams;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;

import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Has to match the literal 'UB_VERIFY:' built into the scripts in verify and reselect, or
	 * onJsAlert ignores their alerts.
	 */
	static final String VERIFY_PREFIX = "UB_VERIFY:";
	
	/**
	 * The state of this adapter's exam; each WebViewFragment reaches it through its epa, so an exam
	 * screen opened over another one leaves the other's pages alone.
	 */
	private Exam exam;
	private int sessionId = 0;
	private String mode;
	private String instId;
	
	/**
	 * The page the fragment map is trimmed around; instantiateItem sets it from the pager and
	 * verify sets it to the new position.
	 */
	private int curPosition = 0; 
	
	/**
	 * Gets an empty message 100 ms after each stored answer; it may be null.
	 */
	private Handler updateExamUIHandler;
	
	/**
	 * Holds fragments only for the positions kept near curPosition; wvfList holds the same keys in
	 * sorted order so the outermost ones can be polled off.
	 */
	private HashMap<Integer, WebViewFragment> 
		wvfMap = new HashMap<Integer, WebViewFragment>();
	private TreeSet<Integer> wvfList = new TreeSet<Integer>();
	
	public ExamPagerAdapter(Exam exam, FragmentManager fm, int sessionId, 
								String mode, String instId, 
								Handler updateExamUIHandler)
	{
		super(fm);
		this.exam = exam;
		this.sessionId = sessionId;
		this.mode = mode;
		this.instId = instId;
		this.updateExamUIHandler = updateExamUIHandler;		
	}
	
	@Override
	public Fragment getItem(int position) {
		return WebViewFragment.newInstance(position);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.i("UB_EXAM", "instantiateItem: " + position);
		WebViewFragment wvfItem = 
			(WebViewFragment) super.instantiateItem(container, position);
		// This is set on every call, including when super returns an existing fragment, because
		// the fragment reaches all exam state through it.
		wvfItem.epa = this;
		// The pager has already moved to its new page when it makes the pages next to it (a swipe
		// is verified after that), so the map is kept around that page.
		curPosition = ((ViewPager) container).getCurrentItem();
			
		
		
		addItemToMap(wvfItem, position);
		return wvfItem;
	}
	
	/**
	 * Only a position not yet in the map is added and triggers trimming; a repeated position
	 * changes nothing.
	 */
	private void addItemToMap(WebViewFragment wvfItem, int position) {
		// keep only the fragments around the current position
		if (!wvfMap.containsKey(position)) {
			wvfMap.put(position, wvfItem);
			wvfList.add(position);
			
			// beginning or end case
			if (curPosition == 0 && wvfList.size() > 2) {
				while (wvfList.size() > 2) {
					int pos = wvfList.pollLast();
					wvfMap.remove(pos);
				}
			} else if (curPosition == exam.getNumQuestions()-1 && 
					wvfList.size() > 2)
			{
				while (wvfList.size() > 2) {
					int pos = wvfList.pollFirst();
					wvfMap.remove(pos);
				}
			} else if (wvfList.size() > 3) { // general case
			
				// The highest entries above curPosition+1 go first, then the lowest below
				// curPosition-1. For example, curPosition 5 with {3,4,5,6} keeps 6 and drops 3.
				while (wvfList.size() > 3 && (wvfList.last() > curPosition+1)) {
					int pos = wvfList.pollLast();
					wvfMap.remove(pos);
				}
				
				while (wvfList.size() > 3 && (wvfList.first() < curPosition-1)) {
					int pos = wvfList.pollFirst();
					wvfMap.remove(pos);
				}
			}
		}
	}
	
	// verifies the question at oldPosition and moves the current position
	public void verify(int oldPosition, int newPosition) {
		// Lists each kept position in the log and marks with "wv" those whose WebView has been
		// created.
		String wvfListStr = "";
		for(int p: wvfList) {
			wvfListStr += "" + p + "[" + (wvfMap.get(p).wv == null ? "" : 
				"wv") + "],";
		}
		Log.i("UB_EXAM", "verify() wvfListStr: " + wvfListStr + 
				" verifying: " + oldPosition +
				", new position: " + newPosition);
		
		// The left page may already have been trimmed from the map; then nothing is verified, but
		// curPosition still moves.
		WebViewFragment wvf = wvfMap.get(oldPosition);
		if (wvf != null) {
			wvf.verify(oldPosition != newPosition);
		}
		curPosition = newPosition;
	}
	
	@Override
    public int getCount() {
	    return exam.getNumQuestions();
	}
	
	// displays a single question in a webview
	public static class WebViewFragment extends Fragment {
	    public int itemPosition;
	    public WebView wv = null;
	    ExamPagerAdapter epa;
	    
	    static WebViewFragment newInstance(int itemPosition) {
	    	WebViewFragment wvf = new WebViewFragment();

	        Bundle args = new Bundle();
	        args.putInt("itemPosition", itemPosition);
	        wvf.setArguments(args);

	        return wvf;
	    }
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Bundle args = getArguments();
	        // Falls back to 1 when the fragment has no arguments.
	        itemPosition = args != null ? args.getInt("itemPosition") : 1;
	    }

	    @Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	    							Bundle savedInstanceState) 
	    {
	    	Context context = inflater.getContext();
	        wv = new WebView(context);
	        wv.getSettings().setJavaScriptEnabled(true);
	        
	        String html = null;
			Question q = epa.exam.getQuestion(itemPosition);
			if (q != null) {
				// The question number shown to the user is the position plus one.
				html = q.getHtml(context, itemPosition+1, epa.mode);
			}
			if (html != null) {
				wv.loadDataWithBaseURL("", html, "", "", "");
			}
			
			// we need a custom webchromeclient to capture callback messages
			// from javascript, i.e. user choice
			wv.setWebChromeClient(new ExamWCClient());
			wv.setWebViewClient(new ExamWebViewClient());
			return wv;
	    }
	    
	    // answers are displayed only when staying on the question outside test mode
	    public void verify(boolean positionChanged) {
	    	// Gives "true" only in a mode other than "test" when the position is unchanged; for
	    	// example, staying on a page in "study" shows the answers, while any page change gives
	    	// "false".
	    	String disp = !positionChanged && !epa.mode.equals("test") ? "true" : "false";
	    	Log.i("jjj", "verify() mode: " + epa.mode + ", displayAnswers: " + disp);
	    	// Guess.verify's result goes back as a prefixed alert so that onJsAlert can store it;
	    	// wv must already have been created by onCreateView.
	    	wv.loadUrl("javascript: alert('UB_VERIFY:' + JSON.stringify(" +
					"Guess.verify(" + disp + ")))");
	    }

		public void reselect(String choices, String lclMode, boolean showAnswers) {
			// Answers are displayed unless the mode passed in is "test"; showAnswers also appends
			// a call that marks the correct choices.
			String disp = lclMode.equals("test") ? "false" : "true";
			Log.i("jjj", "reselect() lclMode: " + lclMode +  ", displayAnswers: " + disp);
			wv.loadUrl("javascript: alert('UB_VERIFY:' + JSON.stringify("+
					"Guess.reselect('" + choices + "', " + disp + ")));" + 
					(showAnswers ? "Guess.showCorrectAnswers('" + choices + "');"
									: ""));
		}


	    public class ExamWCClient extends WebChromeClient {
	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    		
	    		try {
					// Returning false leaves alerts without the prefix to the WebView's default
					// handling.
					if (!message.startsWith(VERIFY_PREFIX)) {
						return false;
					}
					String jsonStr = message.substring(VERIFY_PREFIX.length());

					// A missing key makes getString throw, so the alert is not confirmed, nothing
					// is stored and false is returned.
					JSONObject json = new JSONObject(jsonStr);
					String choice = json.getString("choice");
					String correct = json.getString("correct");
					String message2 = json.getString("message");
					
					// Dismisses the pending alert before the database work starts.
					result.confirm();
					
					Log.i("UB_EXAM", "question num: " + itemPosition + ", choice: " + 
									choice + ", correct:" + correct + ", message: " + message2);
					Question q = epa.exam.getQuestion(itemPosition);
					if (q != null) {
						int questionId = q.code;
						ExamProgressDB examProgressDB = ExamProgressDB.getDB(wv.getContext());
						// a submitted test keeps the answers it was submitted with
						if (!epa.mode.equals("test") || !examProgressDB.isExamCompleted(epa.exam.getUTID(), epa.sessionId, epa.instId)) {
							examProgressDB.updateQuestion(
									epa.exam.getUTID(), epa.sessionId, 
									questionId, choice, correct, 
									epa.instId);
						}
						
						// set status colors to take into account answered question
						epa.exam.updateQuestionStatus(ExamPagerAdapter.WebViewFragment.this.getActivity(), epa.sessionId, epa.instId);
						
						if (epa.updateExamUIHandler != null) {
							// Signals the exam UI 100 ms later so that it picks up the new status.
							epa.updateExamUIHandler.sendEmptyMessageDelayed(0, 100);
						}
						
						return true;
					}
					
				} catch (JSONException je) {
					Log.e("UB_EXAM", "je: " + je);
				}
	    		
	    		return false;
	    	}
	    	
	    }
	    
	    public class ExamWebViewClient extends WebViewClient {
	    	   @Override
	    	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		   if (!(url.startsWith("guess://"))) {
	    			   ExamActivity.linkToRecActivity(url, getActivity());
	    		   }
	    		   return true;
	    	   }
	    	   @Override
			public void onPageFinished(WebView view, String url) {
	    		// set user choice from db.
	    		Log.i("jjj", "onPageFinished, session: " + epa.sessionId + 
	    				", mode: " + epa.mode + ", instId: " + epa.instId);
				ExamProgressDB db = 
					ExamProgressDB.getDB(wv.getContext());
				Question question = 
					epa.exam.getQuestion(itemPosition);
				if (question != null) {
					int questionCode = question.code;
					String answer = db.getAnswer(epa.exam.getUTID(), epa.sessionId, questionCode, epa.instId);
					// Only a non-empty saved answer is reselected.
					if (answer != null && answer.length() > 0) {
						boolean showCorrectAnswers = false;
						String lclMode = epa.mode;

						boolean isCompleted = db.isExamCompleted(epa.exam.getUTID(), epa.sessionId, epa.instId);
						// A completed test is shown as in study mode, so reselect displays the
						// answers and also marks the correct ones.
						if (epa.mode.equals("test") && isCompleted) {
							showCorrectAnswers = true;
							lclMode = "study";
						}
						reselect(answer, lclMode, showCorrectAnswers);
					}
				}
				super.onPageFinished(view, url);
			}
	    }
	    
	}
}
