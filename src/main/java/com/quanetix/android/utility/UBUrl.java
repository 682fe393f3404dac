package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.resource.ResourceDB;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class UBUrl 
{
	/** 
	 * @param url string to glean hostname from
	 * @return host of the url, or an empty string if it is malformed
	 */
	static private String getDomainName(String url)
	{
        String domain = "";
        try 
        {
        	domain = new URL(url).getHost();
		} 
        catch (MalformedURLException e) {}
        return domain;
	}
	
	/** 
	 * Should a link launch inline in UI rather than in external browser?
	 * 
	 * Inline domains can be specified in resource DB with "IWL" type.
	 */
	static public boolean useInternalBrowser(Context context, String url)
	{
		ResourceDB resourceDB = ResourceDB.getResourceDB(context);
		if (resourceDB != null)
		{
			ArrayList<Integer> iwlResIds = new ArrayList<Integer>();
			resourceDB.getResIdsByTypeExtra("IWL", null, iwlResIds);
			// Matching is by substring on the host, so any host containing a stored reference,
			// including unrelated ones, counts as inline.
			for (int i = 0; i < iwlResIds.size(); i++)
			{
				String urlRef = resourceDB.getResourceByID(context, iwlResIds.get(i)).getExtra();
				// getDomainName is evaluated again on each pass through the loop.
				if (getDomainName(url).contains(urlRef))
				{
					return true;
				}
			}
		}
		if(getDomainName(url).contains("medpublisher")) return true;
		return false;
	}
	
	static public void webLaunch(String url, Activity activity)
	{
		Intent viewIntent = new Intent("android.intent.action.VIEW");
		try
		{
			viewIntent.setData(Uri.parse(url));
		}
		catch (NullPointerException npE)
		{
			Log.e("ub", "webLaunch error: "+npE.toString());
			// Falls back to a fixed page when the data cannot be set, so a start is still
			// attempted.
			viewIntent.setData(Uri.parse("http://www.medpublisher.example/404"));
		}
		finally
		{
			try
			{
				activity.startActivity(viewIntent);
			}
			catch (ActivityNotFoundException ex)
			{
				Log.e("ub", "webLaunch error: "+ex.toString());
				// Only class names are logged, one line per frame.
				for (StackTraceElement el : ex.getStackTrace())
				{
					Log.e("ub", el.getClassName());
				}
			}

		}
	}
}
