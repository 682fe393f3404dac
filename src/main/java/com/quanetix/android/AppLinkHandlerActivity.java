package com.quanetix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.util.Date;
import java.util.List;

public class AppLinkHandlerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Record record = handleIncomingAppLink();
        if (record != null)
        {
            // create the intent and start activity
            Intent intent = new Intent();
			intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
			intent.setClass(this, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);

			//
			// Build and start the proper parent stack for the Activity and deliver the intent
			//
			TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );
			// The parent stack is taken from the manifest entry of this activity, so Back from the
			// opened record goes up that stack rather than out of the app.
			stackBuilder.addParentStack( AppLinkHandlerActivity.class );
			stackBuilder.addNextIntent( intent );
			stackBuilder.startActivities();
        }
		finish();
	}

    private Record handleIncomingAppLink()
    {
		Intent appLinkIntent = getIntent();
		String appLinkAction = appLinkIntent.getAction();
		Uri appLinkData = appLinkIntent.getData();

		if ( Intent.ACTION_VIEW.equals( appLinkAction ) && appLinkData != null ) {

			int ccIndex = -1;
			int ccId = -1;
			//
			// extract and handle the data from the incoming url
			//
			// first look for a view segment (not that we ultimately don't know if it was followed by
			// a content_category value)
			List<String> segments = appLinkData.getPathSegments();
			// The loop stops at the first "view" segment because ccIndex is no longer -1.
			for ( int i = 0; i < segments.size() && ccIndex == -1; i++ ) {
				String segment = segments.get( i );
				if ( segment.matches( "^view$" )) {
					// The category id is expected two segments after "view", so a path like
					// /view/x/123 yields 123; the segment right after "view" is skipped.
					ccIndex = i + 2;
				}
			}

			//
			// if a view segment was found, then make sure the next matches a content_category value
			//
			if ( ccIndex != -1 && ccIndex < segments.size() ) {
				String cc = segments.get( ccIndex );
				// Only all-digit segments are parsed, so parseInt cannot throw here, though a
				// digit run too long for an int still would.
				if ( cc.matches( "^\\d+$" )) {
					ccId = Integer.parseInt(cc);
				}
			}

			//
			// if we found a content category id from the app link, we want to try to construct
			// the index and record objects for that category id, and then start the index activity
			// to let the user see the category's index
			//
			if ( ccId != -1 ) {
				//
				// try to lookup the content_category id in the database and if found, build
				// and fire a new intent
				//
				CategoriesDB cdb = CategoriesDB.getCategoriesDB( this );
				ContentCategory contentCategory = cdb.find( this, ccId, null );
				if ( contentCategory != null ) {
					//
					// we found a valid category, so let's build an index and record, and start
					// the appropriate activity.
					//
					// build the index entry
					//
					IndexEntry indexEntry = new IndexEntry( "", ccId, 0, contentCategory.getCatCode(),null );

					// create the new record from the index entry
					return Record.createRecord( Record.RecordType.index, new RecordUrl(indexEntry.getUrl()), contentCategory, (String) null, new Date().getTime());
				}
        	}

			//
			// got here because the data was not useable within this app, so launch external app
			// to handle the url
			//
			// Create an Intent that will start the Main Activity.
			Intent mainIntent = Intent.makeMainSelectorActivity(
					Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
			mainIntent.setData( appLinkData );
			startActivity( mainIntent );
			// The activity is also finished in onCreate after this returns null; both calls run.
			finish();
		}
		return null;
    }
}
