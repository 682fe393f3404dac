/*
 * Syncs notes both ways with the server. syncUnthreaded collects the IDs of notes deleted and
 * changed since the last sync time. syncNotes adds client and protocol fields and posts them, and
 * on status 1 applies the server's deletions and then its added or changed notes to NotesDB.
 * getSyncNotes shares one instance holding the databases, URL and UTC date format, and
 * resetInstance drops it so the next call builds a new one. Syncs started on the same instance run
 * one at a time, because syncUnthreaded locks on it.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncNotes {
	
	private static final String TAG = "SyncNotes";
	private static final String DEFAULT_BASE_URL_APPEND = "apis";
	private static final String API_NOTES = "notesapi";
	private static final String CMD_NOTE = "note";
	private static final String CMD_UNNOTE = "unnote";
	
	private static SyncNotes instance;
	private String baseUrl;
	private SimpleDateFormat dateFormat;
	private String clientID;
	private Context context;
	private NotesDB notesDB;
	private NotesDeletedDB notesDeletedDB;
	private Handler citationTitleHandler = null;
	private LastNotesSyncTime lastNotesSyncTime;
	
	public SyncNotes(Context cont) {
		context = cont;
		notesDB = new NotesDB(context);
		notesDeletedDB = NotesDeletedDB.getNotesDeletedDB(cont);
		lastNotesSyncTime = LastNotesSyncTime.getLastNotesSyncTime(cont);
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context);
		baseUrl += DEFAULT_BASE_URL_APPEND;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// clientID starts as "" so that a failed encoding leaves an empty parameter rather than
		// null.
		clientID = "";
		try {
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException exc) {
			Log.i(TAG, exc.getMessage());
		}
	}
	
	/**
	 * The context is used only when the instance is first built. Later calls return that instance
	 * and ignore their argument.
	 */
	public static SyncNotes getSyncNotes(Context cont) {
		if (instance == null)
			instance = new SyncNotes(cont);
		return instance;
	}
	
	public void sync(final Handler afterSyncHandler, final boolean forceInitialSync) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String customerKey = PropsLoader.getProperties(context).getCustomerKey();
				// With a null or empty customer key nothing is synced, but afterSyncHandler is
				// still sent message 0.
				if (customerKey != null && customerKey.length() > 0) {
					SyncStatus syncStatus = new SyncStatus();
					syncUnthreaded(syncStatus, forceInitialSync, customerKey);
				}
				if (afterSyncHandler != null)
					afterSyncHandler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	public void syncUnthreaded(SyncStatus syncStatus, boolean isInitialDesired, String customerKey) {
		synchronized(this) {
			HashMap<String, String> notesMap = new HashMap<String, String>();
			boolean isInitial = false;
			long lastSync = lastNotesSyncTime.getLastSync();
			// A stored time of 0 means no sync has succeeded yet, so the request is marked
			// initial, as it is when the caller forces it.
			if (lastSync == 0 || isInitialDesired)
				isInitial = true;
			
			// This time is taken before the deleted and changed records are read. It becomes the
			// next lastSync only after a success, and deletions logged after it are checked before
			// the log is cleared.
			long newMillis = System.currentTimeMillis();
			
			//first notes to be deleted
			ArrayList<String> delNoteIDs = notesDeletedDB.getRecordsAfterDate(lastSync);
			for (int i=0; i < delNoteIDs.size(); i++) {
				// Each list is numbered from 0. Two deletions and one change give unnote0, unnote1
				// and note0.
				notesMap.put("unnote" + i, delNoteIDs.get(i));
			}
			
			//next notes to be added or modified
			Vector<Note> notes;
			notes = notesDB.getNotesByDate(context, lastSync);
			for (int i=0; i < notes.size(); i++) {
				notesMap.put("note" + i, notes.get(i).getID());
			}
			
			int status = syncNotes(notesMap, isInitial, customerKey);
			// The deleted-note log is cleared (unless deletions arrived during the round trip) and
			// the time advanced only on status 1; on failure the same changes are sent again.
			if (status == 1) {
				if (notesDeletedDB.getRecordsAfterDate(newMillis).isEmpty())
					notesDeletedDB.removeAll();
				lastNotesSyncTime.setLastSync(newMillis);
				Log.i(TAG, "Synced Notes Success");
			} else
				Log.i(TAG, "Synced Notes FAILURE!!!");			
		}
	}
	
	/**
	 * The protocol fields are added to the caller's map in place, so it is changed after the call.
	 */
	public int syncNotes(HashMap<String, String> notesMap, boolean isInitial, String customerKey) {
		notesMap.put("cmd", API_NOTES);
		notesMap.put("clid", clientID);
		notesMap.put("ck", customerKey);
		notesMap.put("subcmd", "sync");
		notesMap.put("v", "2");
		if (isInitial)
			notesMap.put("initial", "true");
		Log.i(TAG, "syncNotess base url: " + baseUrl);

		Log.i(TAG, "syncNotes parameters:");
		for (String k : notesMap.keySet()) {
			// The customer key is masked as "***" so that it never reaches the log.
			Log.i(TAG, " " + k + " = " + (k.equals("ck") ? "***" : notesMap.get(k)));
		}
		String jsonReturn = "";
		// status stays 0 when the reply is empty, has no status field, or fails to parse, and when
		// the host is unknown. Only 1 counts as success.
		int status = 0;
		
		Log.i(TAG, "syncNotes URL: " + baseUrl);
		try {
			jsonReturn = HttpConnectivity.httpPost(baseUrl, notesMap);
			Log.i(TAG, "syncNotes JSON: " + jsonReturn);
		    if (!jsonReturn.equals("")) {
		    	JSONObject obj = new JSONObject(jsonReturn);
		    	if (obj.has("status"))
		    		status = obj.getInt("status");
		    	if (status == 1) {
		    		// Server changes are applied only when notes_sync is present and not JSON
		    		// null. Deletions are applied before additions.
		    		if (obj.has("notes_sync")) {
		    			if (!obj.isNull("notes_sync")) {
			    			JSONObject notes_sync = obj.getJSONObject("notes_sync");
			    			unnotes(notes_sync);
			    			notes(notes_sync);
		    			}
		    		}
			    }
		    }
	    } catch (JSONException jexc) {
	    	jexc.printStackTrace();
	    } catch (UnknownHostException ue) {
	    	ue.printStackTrace();
	    }
		return status;
	}
	
	private void unnotes(JSONObject notes_sync) throws JSONException {
		if (notes_sync.has("unnotes")) {
			JSONObject unnotes = notes_sync.getJSONObject("unnotes");
			JSONArray unnoteArray = new JSONArray();
			// The server sends "note" as a single object or as an array, and both are wrapped as
			// an array. Any other type leaves the array empty, so nothing is removed.
			Object unnoteList = unnotes.get("note");
			if (unnoteList instanceof JSONObject)
				unnoteArray.put((JSONObject)unnoteList);
			else if (unnoteList instanceof JSONArray)
				unnoteArray = (JSONArray)unnoteList;
			JSONTokener tokener = new JSONTokener(unnotes.toString());
			for (int i=0; i < unnoteArray.length(); i++) {
				JSONObject obj = unnoteArray.getJSONObject(i);
				Note note = null;
				try {
					// A note that fails to parse is logged and skipped, and the remaining notes
					// are still processed.
					note = Note.toNote(obj);
				} catch (ParseException exc) {
					Log.i(TAG, "Notes: " + exc.getMessage());
				}
				if (note != null) {
					notesDB.removeServerNote(note);
				}
			}
		}
	}
	
	private void notes(JSONObject notes_sync) throws JSONException {
		if (notes_sync.has("notes")) {
			JSONObject notes = notes_sync.getJSONObject("notes");
			JSONArray noteArray = new JSONArray();
			Object noteList = notes.get("note");
			if (noteList instanceof JSONObject)
				noteArray.put((JSONObject)noteList);
			else if (noteList instanceof JSONArray)
				noteArray = (JSONArray)noteList;
			for (int i=0; i < noteArray.length(); i++) {
				JSONObject obj = noteArray.getJSONObject(i);
				// The type is read before parsing. A note with no type throws JSONException, which
				// ends the whole notes pass and returns to syncNotes' handler.
				String noteType = obj.getString("type");
				Note note = null;
				try {
					note = Note.toNote(obj);
				} catch (ParseException exc) {
					Log.i(TAG, "Error with server note: " + exc.getMessage());
				}
				if (note != null) {
					// Unknown notes are added. Types MLU, MLC and MLS also get their title set
					// from the citation, by code and database ID. Notes already present are
					// updated from the server copy.
					if (!notesDB.containsNote(note)) {
						notesDB.addNote(note, true);
						if (noteType.equals("MLU") || noteType.equals("MLC") || noteType.equals("MLS"))
							notesDB.updateNoteTitleForCitation(note.getCode(), note.getDBID());
					}
					else {
						notesDB.updateServerNote(note);
					}
				}
			}
		}
	}
	
	public static void resetInstance() {
		instance = null;
	}
	
}
