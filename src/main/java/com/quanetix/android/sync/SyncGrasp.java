/*
 * Downloads the flashcard database for the "grasp" feature. downloadGraspDB fetches the profile
 * from the web on a new thread, reads the version under features.grasp and passes it to
 * downloadGraspDBASync. That method builds a syncdb request, streams the reply into a ".part" file
 * next to the resource's database, and renames it over the live file only when the download
 * reports success. The optional handler gets an empty message 0 when the thread ends, whether or
 * not a version was found.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncGrasp {
	
	private String baseUrl;
	private String customerKey;
	private String creatorId;
	private static final String GRASP_DB_TYPE = "flashcards";
	
	public SyncGrasp(String baseUrl, String customerKey, String creatorId) {
		this.baseUrl = baseUrl;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
	}
	
	//fetch current grasp db version and download grasp db if there is one
	public void downloadGraspDB(final Context context, final Handler postThreadHandler) {
		// Fetching the profile is network work, so it runs off the caller's thread. The caller
		// learns that it finished only through postThreadHandler.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Profile profile = new Profile(context, customerKey, false, null);
				profile.getProfileDataFromWeb(context, baseUrl);
				String dbVersion = null;
				try {
					JSONObject fobj = new JSONObject(profile.getProfileString());
					JSONObject fobj1 = fobj.getJSONObject("features");
					Iterator<?> keys = fobj1.keys();
					while (keys.hasNext()) {
						String key = (String)keys.next();
						// Every feature value is read as an object before its key is checked, so
						// any non-object feature throws JSONException and ends the search.
						JSONObject obj = fobj1.getJSONObject(key);
						// Keys are matched without regard to case, and the loop stops after the
						// first match, so at most one download starts here.
						if (key.equalsIgnoreCase("grasp")) {
							dbVersion = obj.getString("version");
							downloadGraspDBASync(context, dbVersion);
							break;
						}
					}
				} catch (JSONException jexc) {
					jexc.printStackTrace();
				}
				if (postThreadHandler != null)
					postThreadHandler.sendEmptyMessage(0);
			}
		});
		thread.start();		
	}
	
	public void downloadGraspDBASync(Context context, String dbVersion) {
		
		// With version V the request is baseUrl +
		// "syncdb/profile?key=K&type=flashcards&id=0&ver=V". Only spaces are escaped afterwards,
		// as "%20".
		String url = baseUrl + "syncdb/profile?key=" + customerKey
						+ "&type=" + GRASP_DB_TYPE + "&id=" + 0
						+ "&ver=" + dbVersion;
		url = url.replaceAll(" ", "%20");
		FileOutputStream fout = null;
		try {
			ResourceDB resdb = ResourceDB.getResourceDB(context);
			// The target file name comes from the resource of type "FCD". With no such resource,
			// nothing is downloaded and no file is touched.
			ResourceRec res = resdb.getResourceByType(context, "FCD");
			if (res == null)
				return;
			String dbName = res.getExtra();
			// Anything from '^' on is dropped, so an extra of "cards^x" gives "cards.db".
			int pos = dbName.indexOf('^');
			if (pos != -1)
				dbName = dbName.substring(0, pos);
			String dataDir = UBActivity.getDataDir(context);
			final String path = dataDir + dbName + ".db";
			try {
				fout = new FileOutputStream(path + ".part");
			} catch (IOException exc) {
				// If the first open fails, the data directory and an empty ".part" file are
				// created and the open is tried once more. A second failure goes to the outer
				// IOException handler.
				File f = new File(dataDir);
				if (!f.exists())
					f.mkdirs();
				f = new File(path + ".part");
				if (!f.exists())
					f.createNewFile();
				fout = new FileOutputStream(path + ".part"); //retry
			}
			// The download goes to a .part file that replaces the live DB only once it succeeded.
			boolean result = PalmHelper.readBinaryUrlToFile(fout, url, null, -1, false);
			fout.close();
			// If the download or the rename fails, the previous database stays in place and the
			// ".part" file is left behind.
			if (result && new File(path + ".part").renameTo(new File(path))) {
				Log.i("jjj", "wrote grasp db file: " + path);
			}
		} catch (IOException exc) {
			Log.i("jjj", "loading sqlitedbs: " + exc);
		} finally {
			if (fout != null)
				try {
					fout.flush();
					fout.close();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
		}		
	}
	
}
