/*
 * Search screen that runs a search and opens the entry the user picks. SearchView posts the chosen
 * IndexEntry to recLaunchHandler. The handler turns the entry into a Record and either returns it
 * to the calling RecordActivity or opens ExamActivity or RecordActivity. onCreate reads the launch
 * extras. A search_data extra prefills the field and starts a full-text or index search. The
 * widget_search and record extras are kept in fields that later steps check. onActivityResult
 * takes speech-recognition results sent under request code 15589.
 */
package com.quanetix.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;

public class SearchActivity extends UBActivity
{
	/**
	 * msg.obj must be an IndexEntry or null, and a null entry does nothing. Returning false lets
	 * the Handler also run its own handleMessage.
	 */
	private Handler recLaunchHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg)
		{
			IndexEntry ie = (IndexEntry)msg.obj;
			if (ie != null)
			{
				CategoriesDB catsDB = CategoriesDB.getCategoriesDB(SearchActivity.this);
				int catCode = ie.getCatCode();
				ContentCategory cat = catsDB.getCategory(SearchActivity.this, catCode);
				// The Record is built from the entry's URL and from the category found through the
				// entry's catCode. The search string is set on the record only when the entry has
				// one.
				Record rec = Record.createRecord(SearchActivity.this, ie.getUrl(), cat, null);
				String ss = ie.getSearchString();
				if (ss != null)
					rec.setSearchString(ss);

				Intent i = new Intent();
				// type 2 is an exam record
				if (rec.getType(SearchActivity.this) == 2) {
					i.putExtra(IntentExtraField.record.name(), rec);
					// When this screen was started from a record, the record goes back to the
					// caller with RESULT_FIRST_USER and this activity finishes, so no new screen
					// is stacked. For exams the entry URL is also sent back as exam_link.
					if (comingFromRecordActivity) {
						i.putExtra(IntentExtraField.exam_link.name(), ie.getUrl());
						SearchActivity.this.setResult(RESULT_FIRST_USER, i);
						SearchActivity.this.finish();
					} else {
						i.setClass(SearchActivity.this, ExamActivity.class);
						// Request code 0 does not match the speech code 15589, so its result takes
						// the extras branch of onActivityResult.
						SearchActivity.this.startActivityForResult(i, 0);						
					}
				}
				else
				{
					i.putExtra(IntentExtraField.record.name(), rec);
					if (comingFromRecordActivity) {
						//The user came from within the Record Activity
						//so we need to finish this SearchActivity that the RecordActivity started. 
						SearchActivity.this.setResult(RESULT_FIRST_USER, i);
						SearchActivity.this.finish();
					} else {
						i.setClass(SearchActivity.this, RecordActivity.class);
						SearchActivity.this.startActivityForResult(i, 0);						
					}
				}
			}
			return false;
		}
	});

	private SearchView sv;
	/**
	 * Set from the widget_search extra; when true, a voice result runs a one-shot search instead
	 * of only filling the text field.
	 */
	private boolean widgetSearch = false;
	/**
	 * True only when the launch extras hold a non-null string under the record key.
	 */
	private boolean comingFromRecordActivity = false;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if (!UBActivity.getTabMode()) {
        	//no tablet or dualpanes screen mode
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Worked out before SearchView is built, because the constructor takes this flag.
        boolean hasSearchData = false;
        Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String searchDataExtra = (String)extras.get(IntentExtraField.search_data.name());
			if (searchDataExtra != null)
				hasSearchData = true;
		}

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        LayoutInflater lf = getLayoutInflater();
    	LinearLayout mainView = (LinearLayout)lf.inflate(R.layout.search_view_ll, null);

		PackageManager pm = getPackageManager();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);  
        pm.queryIntentActivities(intent, 0);
        
    	LinearLayout optionsView = (LinearLayout)lf.inflate(R.layout.search_filter_ll, null);
		
		sv = new SearchView(this, mainView, optionsView, null, recLaunchHandler, false, hasSearchData);
		
        // findViewById for search_et runs after setContentView, so it searches the view tree of
        // sv.
        setContentView(sv);
    	
        EditText etSearch = (EditText)findViewById(R.id.search_et);
		UBAndroid ubapp = (UBAndroid)getApplication();

        if (extras != null)
        {
			widgetSearch = extras.getBoolean(IntentExtraField.widget_search.name());
			// Only a String extra counts. A Record stored under the same key would make getString
			// return null, leaving this false.
			comingFromRecordActivity = (extras.getString(IntentExtraField.record.name()) == null) ?
					false : true;
			String searchData = (String)extras.get(IntentExtraField.search_data.name());
        	if (searchData != null)
        	{
	        	etSearch.setText(searchData, TextView.BufferType.EDITABLE);
	        	// Both branches first log an analytics event with the prefilled text. The
	        	// full-text path gives the search to SearchView. The other path starts the index
	        	// search thread with the same text.
	        	if (hasFulltextSearch()) {
					ubapp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext,
							etSearch.getText().toString(), getClass().getSimpleName(), "");
	        		sv.fulltextSearch(this);
				} else {
					ubapp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index,
							etSearch.getText().toString(), getClass().getSimpleName(), "");
	        		sv.startSearchThread(etSearch.getText().toString());
				}
        	}

        } else {
			// With no extras, no search runs and only an empty index-search event is logged.
			ubapp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, "", getClass().getSimpleName(), "");
        }
    	
    	etSearch.requestFocus();
    }

    @Override
	protected void onSaveInstanceState(Bundle outState)
    {
		//Nothing is saved here; input views with ids keep their own state.
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back on the filter view returns to the search view instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && sv.isOnFilterView()) {
			sv.switchView(false);
	    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
             case android.R.id.home:
             	finish();
             	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// data can be null, for example when a launched activity ends without a result, so extras
		// are read only when data exists.
		Bundle extras = (data != null) ? data.getExtras() : null;
		
		// 15589: speech recognition request
		if (requestCode == 15589 && resultCode == RESULT_OK)
		{
			// Only the first result is used, which recognizers list as the best match.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	    	if (matches != null && matches.size() > 0)
	    	{
	    		if (widgetSearch)
	    			sv.doOneShotSearch(matches.get(0));
	    		else
				{
					EditText etSearch = (EditText) findViewById(R.id.search_et);
					etSearch.setText(matches.get(0));
				}
	    	}
		} 
		else if (extras != null)
		{
			// A result carrying goto_search is taken here without calling super. Any other result
			// with extras goes to UBActivity.
			String physId = extras.getString(IntentExtraField.goto_search.name());
        	if (physId != null)
        	{
        		//goto_search results are ignored here.
        	}
        	else
        	{
        		super.onActivityResult(requestCode, resultCode, data);
        	}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
}
