/*
 * Fetches a sync profile from a web service, sorts the outcome into a Result, and stores or
 * compares the profile text on disk. The constructor either records a directory redirect or
 * captures the customer key and the creator, partner and tablet settings. getProfileDataFromWeb
 * tries the JSON endpoint first and falls back to the older line-based endpoint whenever no
 * profile string was set. Both parsers write the shared fields response, result, profileString and
 * redirectURL, and they resolve a relative redirect against the stored base URL plus "cogniq".
 * Static helpers decide whether to sync by comparing the saved profile file with a freshly fetched
 * one, and load subscribed categories from a JSON profile into a CatsSyncDB.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
	
	public static final String PROFILE_FILE_NAME = "profilefile";
	
	private String custKey = null;
	private boolean firstSync = false;
	private String creatorId = null;
	private String partnerId = null;
	private boolean isTabletMode = false;
	/**
	 * Raw body of the most recent request; the old-format fallback overwrites the JSON attempt's
	 * body.
	 */
	private String response;
	private String profileString = null;
	/**
	 * Stays NULL until a fetch runs or the constructor receives a directory redirect.
	 */
	private Result result = Result.NULL;
	private String redirectURL = null;


	public enum Result {
		NULL, OK, ZERO_LENGTH_RESPONSE, BAD_KEY, REDIRECT, BAD_PROFILE_DATA, NO_PROFILE_DATA
	}

	/**
	 * A non-null directoryURL short-circuits the constructor: result becomes REDIRECT, and the key
	 * and ids stay null.
	 */
	public Profile(Context context, String custKey, boolean firstSync, String directoryURL) {
		if(directoryURL != null) {
			this.redirectURL = directoryURL;
			this.result = Result.REDIRECT;
		}
		else {
			this.custKey = custKey;
			this.firstSync = firstSync;
			creatorId = PropsLoader.getCreatorId(context);
			partnerId = UBActivity.getPartnerId(context);
			isTabletMode = UBActivity.getTabMode();
		}
	}

	/**
	 * The fallback's result replaces the JSON path's result, including ZERO_LENGTH_RESPONSE and
	 * BAD_KEY. A JSON REDIRECT sets profileString, so it never triggers the fallback.
	 */
	public void getProfileDataFromWeb(Context context, String baseUrl) {
		setProfileStringJSON(context, baseUrl);
		if( profileString == null ) {
			setProfileStringOld(context, baseUrl);
		}
	}
	
	private void setProfileStringJSON(Context context, String baseUrl) {
		response = getProfileJSONFromWeb(context, baseUrl);

		if (response.length() == 0) {
			this.result = Result.ZERO_LENGTH_RESPONSE;
			return;
		}
		String status = null;
		try {
			JSONObject jobj = new JSONObject(response);
			// A missing "status" defaults to "error", so it is reported as BAD_KEY below.
			status = jobj.optString("status", "error");
			redirectURL = jobj.optString("redirectUrl", null);
		}
		catch(JSONException jex) {
			// A non-JSON body leaves status null, so the check below replaces this value with
			// BAD_KEY.
			result = Result.BAD_PROFILE_DATA;
		}
		if(status == null || status.equalsIgnoreCase("error")) {
			this.result = Result.BAD_KEY;
			return;
		}	
		try {
			// The whole body becomes the profile string for both REDIRECT and OK.
			if (redirectURL != null) {
				result = Result.REDIRECT;
			}
			else {
				result = Result.OK;
			}
			this.profileString = response;			
		} catch (NumberFormatException e) {
			this.result = Result.BAD_PROFILE_DATA;		
		} finally {
			// A relative redirect such as "/x" becomes the stored base URL followed by "cogniq/x".
			// This uses the properties' base URL, not the baseUrl argument.
			if (redirectURL != null && !redirectURL.startsWith("http")) {				
				redirectURL = PropsLoader.getProperties(context).getBaseUrl(context) + "cogniq" + redirectURL;
			}
			
			Log.i("sync", "redirecURL: " + redirectURL);
		}		
	
	}


	private String getProfileJSONFromWeb(Context context, String baseUrl) {
		String dev = UBActivity.getDeviceID(context);
		try {
			dev = URLEncoder.encode(dev, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String profileURL = "";
		
		PropsLoader pl = PropsLoader.getProperties(context);
		// The naid flag is sent once: the first call stores the property and appends "&naid=true",
		// and later calls omit it.
		boolean updateNaid = !pl.containsKey(PropsLoader.Property.naid_equals_true);
		if( updateNaid ) {
			pl.setProperty(PropsLoader.Property.naid_equals_true, "true");
			pl.save(context);
		}				

		profileURL = baseUrl + "cogniq" 
			    + "/update/profilej"
				+ "?id=" + custKey
				+ "&p=" + partnerId 
				+ "&pr=" + creatorId	
				+ "&hid=" + dev 
				+ "&hu=" + UBActivity.getBuildUser() 
				+ "&ver=7.1"
				+ "&pl=" + UBActivity.getPlatform(context)
				+ "&pv=" + UBActivity.getBuildString(context)
				+ "&dt=" + UBActivity.getDeviceType(context)
				+ (updateNaid	? "&naid=true"	: "")	
				;
		// Only pipes and spaces are escaped here; the device ID was already URL-encoded above, and
		// the other values go in as they are.
		profileURL = profileURL.replace("|", "%7C");
		profileURL = profileURL.replace(" ", "%20");
		
		Log.i("sync" , "profile url: " + profileURL);
		return PalmHelper.readUrl(null, profileURL);
	}
	
	/**
	 * Old plain-text protocol: the first line carries the status, and for OK the second line is
	 * the category count.
	 */
	private void setProfileStringOld(Context context, String baseUrl) {
		String dev = UBActivity.getDeviceID(context);
		try {
			dev = URLEncoder.encode(dev, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		StringBuilder url = new StringBuilder();
		url.append( baseUrl + "cogniq" );
		url.append("/update/profile?");	
		url.append("su=" +  UBActivity.getBuildUser() 
					+ "|" + dev);
		url.append("&id=" + custKey);
		url.append("&d=t");
		url.append("&dt=" + UBActivity.getDeviceType(context));
		url.append("&p=" + partnerId);
		url.append( "&pl=" +  UBActivity.getPlatform(context) + "&ver=6.4" +  
					"&pv=" + UBActivity.getBuildString(context));
		url.append("&pr=" + creatorId);

		String profileURL = url.toString();
		profileURL = profileURL.replace("|", "%7C");
		profileURL = profileURL.replace(" ", "%20");
		
		Log.i("sync" , "profile url: " + profileURL);
		response = PalmHelper.readUrl(null, profileURL);
		
		if (response.length() == 0) {
			this.result = Result.ZERO_LENGTH_RESPONSE;
			return;
		}

		// "badkey" anywhere in the body counts as a bad key, even after other content.
		if (response.contains("badkey")) {
			this.result = Result.BAD_KEY;
			return;
		}

		// For "redirect\nURL\n...", the redirect is the whole second line.
		if (response.startsWith("redirect")) {
			redirectURL = response.substring(response.indexOf("\n") + 1); // to 2nd line
			redirectURL = redirectURL.substring(0, redirectURL.indexOf("\n")); // to next break
			result = Result.REDIRECT;
		}
		try {
			// A body of "OK:/new\n0\n" takes "/new" as the redirect, and its zero category count
			// turns the result into REDIRECT.
			if (response.startsWith("OK") || response.startsWith("ok")) {
				if (response.charAt(2) == ':') {
					redirectURL = response.substring(3);
					redirectURL = redirectURL.substring(0, redirectURL.indexOf("\n"));
				}
				result = Result.OK;
				StringTokenizer stok = new StringTokenizer(response, "\n");
				stok.nextToken(); // OK
				// A non-numeric second line lands in the NumberFormatException handler as
				// BAD_PROFILE_DATA.
				int categories = Integer.parseInt(stok.nextToken());
				if (categories == 0 && redirectURL != null) {
					result = Result.REDIRECT;
				}
				// Unlike the JSON path, the old path stores the profile string only for OK, not
				// for REDIRECT.
				if (result == Result.OK) {
					profileString = response;
				}
			}
		} catch (NumberFormatException e) {
			this.result = Result.BAD_PROFILE_DATA;		
		} finally {
			if (redirectURL != null && !redirectURL.startsWith("http")) {				
				redirectURL = PropsLoader.getProperties(context).getBaseUrl(context) + "cogniq" + redirectURL;
			}
			
			Log.i("sync", "redirecURL: " + redirectURL);
		}		
	
	}

	public String getCustomerKey() {
		return custKey;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public boolean getTabletMode() {
		return isTabletMode;
	}
	
	public Result getResult() {
		return result;
	}
	
	public String getResponse() {
		return response;
	}
	
	/**
	 * The default branch covers NULL, OK and REDIRECT. It appends at most the first 100 characters
	 * of profile, so profile must be non-null there.
	 */
	public static String getResultErrorMessage(Context context, Result result, String profile) {
		switch(result) {
		case ZERO_LENGTH_RESPONSE:
			return context.getString(R.string.error_zero_length_msg);
		case BAD_KEY:
			return context.getString(R.string.error_bad_key_msg);
		case BAD_PROFILE_DATA:
			return context.getString(R.string.error_bad_profile_msg);
		case NO_PROFILE_DATA:
			return context.getString(R.string.error_no_profile_msg);
		default:
			return context.getString(R.string.error_profile_unknown_msg) + " " + profile.substring(0, Math.min(profile.length(), 100));
		}
	}
	
	public String getProfileString() {
		return profileString;
	}
	
	public String getRedirectURL() {
		return redirectURL;
	}
	
	public String[] getJournalNames() {
		return new String[0];
	}
	
	
	/**
	 * Any existing file is deleted before writing. The bytes use the platform default charset, and
	 * a null profile string's NullPointerException is swallowed.
	 */
	public void saveProfileString(Context context) {
		File profileFile = new File(UBActivity.getAppDir(context) + PROFILE_FILE_NAME);
		if (profileFile.exists()) {
			profileFile.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(profileFile);
			fos.write(getProfileString().getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
		}		
	}
	
	/**
	 * Returns true only when a stored profile exists, either 30 days have passed or the build
	 * string differs from lastsyncbuild, and a network fetch returns a different profile.
	 */
	public static boolean shouldWeSync(UBActivity activity) {
		String profile = getStoredProfileString(activity);
		if(profile != null) {
			PropsLoader props = PropsLoader.getProperties(activity);
			String baseUrl = props.getBaseUrl(activity);
			String custKey = props.getCustomerKey();
	
			if(longTimeSinceLastSync(activity)) {
				return isProfileStringDifferent(profile, activity, baseUrl, custKey);
			}
			else { //short time interval
				String lastBuild = props.getProperty(PropsLoader.Property.lastsyncbuild, "");
				if(!UBActivity.getBuildString(activity).equals(lastBuild)) { 
					return isProfileStringDifferent(profile, activity, baseUrl, custKey);
				}
			}
		}
		return false;
	}

	/**
	 * lastsync holds epoch milliseconds. An empty value returns false, while an unparseable one
	 * leaves lastSync at 0, so the elapsed time far exceeds the threshold and the method returns
	 * true.
	 */
	public static boolean longTimeSinceLastSync(Context c) {
		PropsLoader props = PropsLoader.getProperties(c);
		String propVal = props.getProperty(PropsLoader.Property.lastsync, "");
		long lastSync = 0L;
		if(propVal.length() > 0) {
			try	{
				lastSync = Long.parseLong(propVal);
			}
			catch(NumberFormatException nfe) {				
			}
			// 30 days equals 2,592,000,000 ms.
			long thirtyDays = 1000L * 60L * 60L * 24L * 30L;
			long since = System.currentTimeMillis() - lastSync;
			if(since > thirtyDays) {
				return true;
			}		
		}
		return false;
	}
	
	/**
	 * Reads the file with a single read call and accepts the text only if it is longer than 10
	 * characters; otherwise, or on an I/O error, returns null.
	 */
	private static String getStoredProfileString(UBActivity activity) {
		File comparem = new File(UBActivity.getAppDir(activity) + Profile.PROFILE_FILE_NAME);
		String profileText = null;
		if (comparem.exists()) {
			try {
				FileInputStream fis = new FileInputStream(comparem);
				byte[] buf = new byte[(int) comparem.length()];
				fis.read(buf);
				profileText = new String(buf);
				if (profileText.length() > 10) {
					return profileText;
				}
			} catch (IOException e) {
			}
		}		
		return null;
	}
	
	/**
	 * If the fresh fetch yields no profile string, equals(null) is false, so a failed fetch counts
	 * as different.
	 */
	private static boolean isProfileStringDifferent(String profileString, UBActivity activity, String baseUrl, String custKey) {
		Profile newp = new Profile(activity, custKey, false, null);
		newp.getProfileDataFromWeb(activity, baseUrl);
		if( profileString.equals(newp.getProfileString()) ) {
			return false;
		}
		return true;
	}
	
    /**
     * Sorted numeric keys make categories arrive at the database in ascending key order.
     * updateCheck runs even when the profile is not a JSON object or parsing fails partway.
     */
    public static void setCatsAndJournals(String profile, CatsSyncDB db) {
        if(isValidJSONObject(profile)) {
        	
	        try {
				JSONObject objToParse = new JSONObject(profile);
				JSONObject subs = objToParse.getJSONObject("subscriptions");
				JSONObject currentSubs = subs.getJSONObject("current");
				Iterator<?> keys = currentSubs.keys();
				ArrayList<String> keyList = new ArrayList<String>();
		        while( keys.hasNext() ) keyList.add((String)keys.next());
		        // sort keys numerically, ascending
		        Collections.sort(keyList, new Comparator<Object>() {
					@Override
					public int compare(Object arg0, Object arg1) {
						int left = 0;
						int right = 0;
						try {
							left = Integer.parseInt((String)arg0);
							right = Integer.parseInt((String)arg1);
						} catch (NumberFormatException e) {
						}
						return left - right;
					}            	
	            });
				for( String k :keyList) {
					// Each entry needs source, catcode, version and meta_id. A missing field
					// throws, which ends the loop after the earlier categories have already been
					// added.
					JSONObject catObj = currentSubs.getJSONObject(k);
					String source = catObj.getString("source");
					int catCode = catObj.getInt("catcode");
					int version = catObj.getInt("version");
					int meta = catObj.getInt("meta_id");
					db.addCategoryFromProfile(source, version, catCode, meta);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }	
        db.updateCheck();
    }
    
    /**
     * Checks whether the string parses as a JSON object.
     */
    public static boolean isValidJSONObject(String json){
    	try {
    		new JSONObject(json);
    	} catch(JSONException ex) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Checks whether the string parses as a JSON array.
     */
    public static boolean isValidJSONArray(String json){
    	try {
    		new JSONArray(json);
    	} catch(JSONException ex) {
    		return false;
    	}
    	return true;
    }

}
