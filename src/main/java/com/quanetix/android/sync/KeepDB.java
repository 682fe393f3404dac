/*
 * Keeps a queue of form answers in the private SQLite database keep.db and drains it to the
 * server. storeEntryInDB adds or overwrites rows. send reads every row, posts them all in one
 * request and, once the server accepts them, deletes exactly the rows it read, by rowid. Both
 * methods open the database themselves and close it before returning, creating the table on first
 * use.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form answers (KeepRec) stored on the device, sent to the server at the start of each sync and
 * deleted once the server has taken them.
 */
public class KeepDB {

	private static final String TAG = "KeepDB";
	private static final String DBNAME = "keep.db";
	private static final String KEEP_TABLE_NAME = "KEEP_TABLE";
	private static final String KEEP_COLUMNS =
		" (url TEXT, ui INTEGER, uiName TEXT, bundleResId TEXT);";

	private static SQLiteDatabase openOrCreateDB(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. CREATE TABLE IF NOT EXISTS lets every open work on a
		// fresh install, where keep.db has no table yet.
		SQLiteDatabase db = context.openOrCreateDatabase(DBNAME, 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + KEEP_TABLE_NAME + KEEP_COLUMNS);
		return db;
	}

	/**
	 * Inserts the record, or with updateOldEntry replaces the entry kept for the same URL. Throws
	 * when the database cannot be opened or written.
	 */
	public void storeEntryInDB(Context context, KeepRec rec, boolean updateOldEntry) {
		SQLiteDatabase db = openOrCreateDB(context);
		try {
			ContentValues values = new ContentValues();
			values.put("url", rec.getUrl());
			values.put("ui", rec.getUi());
			values.put("uiName", rec.getUiName());
			values.put("bundleResId", rec.getBundleResId());
			// With updateOldEntry the row is matched by URL alone: every row with that URL is
			// overwritten, and nothing is stored when none matches. Without it, insertOrThrow
			// raises SQLException on failure instead of returning -1.
			if (updateOldEntry)
				db.update(KEEP_TABLE_NAME, values, "url=?", new String[] { rec.getUrl() });
			else
				db.insertOrThrow(KEEP_TABLE_NAME, null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * Posts every kept record to baseUrl + "apis" (cmd=keepapi, keep0, keep1, ...) and deletes the
	 * records sent once the server answers status 1. Nothing is posted when there is nothing kept.
	 */
	public void send(Context context, String baseUrl, String customerKey, String partnerId) {
		SQLiteDatabase db;
		try {
			db = openOrCreateDB(context);
		} catch (Exception e) {
			Log.e(TAG, "send: " + e);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		ArrayList<String> rowIds = new ArrayList<String>();
		// The implicit SQLite rowid is read so that the delete below removes exactly these rows.
		// An answer stored while the post is under way keeps its row for the next send.
		Cursor c = db.query(KEEP_TABLE_NAME, new String[] { "rowid", "url", "ui", "uiName", "bundleResId" },
				null, null, null, null, null);
		while (c.moveToNext()) {
			KeepRec rec = new KeepRec(c.getString(1), c.getInt(2), c.getString(3), c.getString(4));
			// Keys are numbered by position in the cursor: two kept rows become keep0 and keep1,
			// each holding that record's pipe-separated string.
			params.put("keep" + rowIds.size(), rec.toKeepString());
			rowIds.add(c.getString(0));
		}
		c.close();

		if (rowIds.size() > 0) {
			params.put("cmd", "keepapi");
			params.put("ck", customerKey);
			params.put("p", partnerId);
			try {
				String json = HttpConnectivity.httpPost(baseUrl + "apis", params);
				// An empty reply means httpPost failed or got a non-200 status. optInt yields 0
				// when status is missing. In both cases the rows stay for the next sync.
				if (json.length() > 0 && new JSONObject(json).optInt("status") == 1) {
					for (String rowId : rowIds)
						db.delete(KEEP_TABLE_NAME, "rowid=?", new String[] { rowId });
				}
			} catch (UnknownHostException uhe) {
				// With an unreachable host nothing is deleted, so the same rows are posted again
				// at the next sync.
				Log.e(TAG, "send: " + uhe);
			} catch (JSONException je) {
				Log.e(TAG, "send: " + je);
			}
		}
		db.close();
	}
}
