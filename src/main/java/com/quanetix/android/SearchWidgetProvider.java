package com.quanetix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

public class SearchWidgetProvider extends AppWidgetProvider 
{
	/**
	 * Not read in this class; the widget's intent uses the widget_search name as its action
	 * instead.
	 */
	public static String ACTION_WIDGET_RECEIVER = "SearchWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
        // Every widget instance gets the same freshly built views; nothing differs between ids.
        for (int appWidgetId : appWidgetIds)
        {
    		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_widget_rl); 							

    		Intent intent = new Intent();
    		intent.setClass(context, MainActivity.class);
    		PackageManager pm = context.getPackageManager();
            Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);  
            List<ResolveInfo> list = pm.queryIntentActivities(recogIntent, 0);
            int imageButtonId;
            // The voice button is shown only if some installed activity handles speech
            // recognition. Either way exactly one button is visible and receives the click intent.
            if (list.size() != 0) {
            	//if we're here there is a voice option.
        		views.setViewVisibility(R.id.voice_search_ib, View.VISIBLE);
        		views.setViewVisibility(R.id.search_ib, View.GONE);
        		imageButtonId = R.id.voice_search_ib;
            } else {
            	//if we're here there is no voice option so we'll only show search.
         		views.setViewVisibility(R.id.voice_search_ib, View.GONE);
        		views.setViewVisibility(R.id.search_ib, View.VISIBLE);
        		imageButtonId = R.id.search_ib;
            }
    		intent.setAction(UBActivity.IntentExtraField.widget_search.name());
    		// Request code 0 is used, so all widget instances share one PendingIntent that opens
    		// MainActivity with the widget_search action; Android 12 and later require FLAG_IMMUTABLE.
    		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    		views.setOnClickPendingIntent(imageButtonId, pendingIntent);
    		
            // numBooks is always empty here, so the label reads as a space followed by the app
            // name.
            String numBooks = "";

			views.setTextViewText(R.id.search_widget_tv, numBooks + " " + context.getString(R.string.app_name));
			
    		appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}
}
