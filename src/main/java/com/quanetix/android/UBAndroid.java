/*
 * Holds the app-wide analytics setup: a FirebaseAnalytics instance created on first use, a method
 * that logs one event per call, and the enums naming the views and actions callers pass in.
 */
package com.quanetix.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetix.android.utility.PropsLoader;

public class UBAndroid extends Application {
	
	/**
	 * Created on the first getFirebaseAnalytics call with the context given there, then reused for
	 * every later call.
	 */
	private static FirebaseAnalytics firebaseAnalytics;
	public static FirebaseAnalytics getFirebaseAnalytics(Context context) {
		if (firebaseAnalytics == null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		return firebaseAnalytics;
	}
	
	public static final int BUILD_NUM = 336;
	
	public static final String TAG = "GoogleAnalytics";
	
	/**
	 * The event name is the view's enum name. The bundle carries the view, action, screen, label
	 * and the previewOrFull value from PropsLoader.
	 */
	public void logFirebaseAnalyticsEvent(AnalyticsView view, String action, String screen, String label) {
		
		Context context = getApplicationContext();
		PropsLoader props = PropsLoader.getProperties(context);
		
		String viewStr = view.name();
		
		// An empty action appears as "displayed" in the log line.
		String actionStr = action.equals("") ? AnalyticsAction.displayed.name() : action;
		
		String previewOrFull = props.previewOrFullForAnalytics();
		
	    Log.i(TAG, "FB Analytics for view->[" + viewStr + "] action->[" + actionStr 
	    		+ "] screen->[" + screen + "] label->[" + label + "] previewOrFull->[" + previewOrFull + "]");
	    
		Bundle b = new Bundle();
		b.putString("view", viewStr);
        b.putString("action", action);
        b.putString("screen", screen);
        b.putString("label", label);
        b.putString("previewOrFull", previewOrFull);
        
        FirebaseAnalytics fba = getFirebaseAnalytics(context);
        fba.logEvent(viewStr, b);
	}
	
	/**
	 * Each constant's name becomes an event name in logFirebaseAnalyticsEvent.
	 */
	public enum AnalyticsView {
		settings,
		in_app_purchase, 
		iap_view, iap_button,
		
		grasp_view, 
		glimpse_view,
		
		category_view,
		recents_view,
		notes_view,
		topic_view,
		medline_view,
		medline_share,
		journals_view, 
		index_view,
		
		home_btn, favorite_btn, xlinks_btn, calc_btn, section_btn,
		
		home_view, 
		favorites_view, 
		foryou_view,
		review_prompt, //prompt that asks users for a review
		
		search_index,
		search_fulltext,
		drugselection_view,
		drugeffects_view,
		druginteractions_view,
		note_created;

	}
	
	/**
	 * Passed in by callers as a name string in the action parameter; displayed is the fallback for
	 * an empty action.
	 */
	public enum AnalyticsAction {
		//screen view
		displayed,
		
		update, support, feedback, rate_app, about_us, //settings view buttons
		
		mobile_subs, all_apps,
	}

}
