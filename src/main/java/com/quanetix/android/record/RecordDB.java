/*
 * Base store for savables, each subclass supplying its own file and table. Every operation opens a
 * fresh handle through openOrCreateDB, which also creates the table; it then runs one query,
 * insert, update or delete and closes the handle, so nothing stays open between calls. query turns
 * each row back into a Savable with toSavable and drops rows that cannot be rebuilt. When there is
 * no handle, reads come back empty, counts return 0 and writes return false or 0.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * A store of savables (records, citations, searches) in one table of its own database file under
 * the app data dir. A row holds the columns of Savable.getAddContentValues: key_string (unique),
 * time, code, toc, page, title, catcode, type (the SavableType name) and, for MEDLINE items,
 * params. Subclasses pick the file and table.
 */
public abstract class RecordDB {
	private static final String TAG = "RecordDB";
	/** rotateHistory keeps this many of the newest rows. */
	public static final int HISTORY_SIZE = 50;

	protected Context context;
	/**
	 * Counts write calls, not rows. Every insert, time update and delete through this object adds
	 * one, whatever the outcome.
	 */
	private int changes = 0;

	public RecordDB(Context context) {
		this.context = context;
	}

	protected abstract String getDBName();

	protected abstract String getTableName();

	/**
	 * Returns null when the file cannot be opened. Each call opens a new handle that the caller
	 * closes.
	 */
	protected SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + getDBName(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
					| SQLiteDatabase.OPEN_READWRITE);
			// Runs on every open; IF NOT EXISTS makes it a no-op once the table exists. The UNIQUE
			// key_string is what lets insert replace an item stored under the same key.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + "(key_string TEXT UNIQUE, time INTEGER, "
					+ "code INTEGER, toc INTEGER, page TEXT, title TEXT, catcode INTEGER, type TEXT, params TEXT);");
		} catch (SQLiteException se) {
			Log.e(TAG, "openOrCreateDB: " + se.toString());
		}
		return db;
	}

	/**
	 * "?,?,?" for 3; null for less than 1.
	 */
	public static String makePlaceholders(int len) {
		if (len < 1) {
			return null;
		}
		StringBuilder sb = new StringBuilder("?");
		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	/**
	 * The records (no MEDLINE items), newest first unless orderBy says otherwise.
	 */
	public ArrayList<Record> getAllRecords(Context c, String orderBy) {
		ArrayList<Record> recs = new ArrayList<Record>();
		// Citations and searches are filtered out here, and toSavable returns a Record for every
		// other type, so the cast holds.
		for (Savable s : query(c, "type = ?", new String[] { SavableContract.SavableType.record.name() }, orderBy)) {
			recs.add((Record) s);
		}
		return recs;
	}

	/**
	 * Every item, records and MEDLINE items, newest first.
	 */
	public ArrayList<Savable> getAllSavables(Context c) {
		return query(c, null, null, null);
	}

	protected ArrayList<Savable> query(Context c, String where, String[] args, String orderBy) {
		ArrayList<Savable> list = new ArrayList<Savable>();
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return list;
		}
		try {
			// With no orderBy, the newest time comes first.
			Cursor cur = db.query(getTableName(), null, where, args, null, null, orderBy == null ? "time DESC" : orderBy);
			while (cur.moveToNext()) {
				Savable s = toSavable(c, cur);
				// A search row whose params fail to parse comes back null and is skipped, so the
				// list can be shorter than the table.
				if (s != null) {
					list.add(s);
				}
			}
			cur.close();
		} catch (SQLException e) {
			Log.e(TAG, "query: " + e.toString());
		}
		db.close();
		return list;
	}

	/**
	 * Rebuilds the item of the cursor's row: a Citation or a SearchData from its params, else a
	 * record of its catcode, code, toc and page.
	 */
	protected Savable toSavable(Context c, Cursor cur) {
		String type = cur.getString(cur.getColumnIndex("type"));
		long time = cur.getLong(cur.getColumnIndex("time"));
		String title = cur.getString(cur.getColumnIndex("title"));
		String params = cur.getString(cur.getColumnIndex("params"));
		if (SavableContract.SavableType.citation.name().equals(type)) {
			return new Citation(params, time);
		} else if (SavableContract.SavableType.search.name().equals(type)) {
			try {
				// A search stores its page number as text in the page column, e.g. "2".
				return new SearchData(params, time, Integer.parseInt(cur.getString(cur.getColumnIndex("page"))), title);
			} catch (ParseException e) {
				Log.e(TAG, "toSavable: " + e.getMessage());
				return null;
			}
		}
		int code = cur.getInt(cur.getColumnIndex("code"));
		int toc = cur.getInt(cur.getColumnIndex("toc"));
		int catcode = cur.getInt(cur.getColumnIndex("catcode"));
		// The record type is chosen from code and toc, and the category is looked up by catcode.
		Record r = Record.createRecord(Record.getRecordType(c, code, toc), new RecordUrl(code, toc),
				CategoriesDB.getCategoriesDB(c).getCategory(c, catcode), title, time);
		if (r instanceof IndexRecord) {
			// it opens at the section it was saved at
			((IndexRecord) r).section = cur.getString(cur.getColumnIndex("page"));
		}
		return r;
	}

	/**
	 * Stores the item, replacing a row with the same key. False when the item gives no values or the
	 * insert fails.
	 */
	public boolean addSavable(Savable s, boolean createNewRequired) {
		return insert(s.getAddContentValues(context, createNewRequired));
	}

	protected boolean insert(ContentValues cv) {
		if (cv == null) {
			return false;
		}
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return false;
		}
		// CONFLICT_REPLACE deletes any row with the same key_string before inserting, so adding an
		// item that is already stored updates it.
		long row = db.insertWithOnConflict(getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
		changes++;
		return row != -1;
	}

	public void updateSavableTime(Savable s, long time) {
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		// Only the time changes, matched by key; an item that is not stored changes no row.
		db.update(getTableName(), cv, "key_string = ?", new String[] { s.getKeyString() });
		db.close();
		changes++;
	}

	/**
	 * Deletes the item's row; returns the number of rows deleted.
	 */
	public int removeSavable(Savable s) {
		return delete(s.getRemoveWhereClause(), s.getRemoveWhereArgs());
	}

	protected int delete(String where, String[] args) {
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return 0;
		}
		int n = db.delete(getTableName(), where, args);
		db.close();
		changes++;
		return n;
	}

	/**
	 * Counts the writes through this object, so a list can tell whether it is still current.
	 */
	public int getChanges() {
		return changes;
	}

	/**
	 * Only favorites carry tags (FavoritesDB); other stores have none to remove.
	 */
	public void removeRecFromAllTags(Savable s) {
	}

	public void removeAll() {
		// A null where clause deletes every row.
		delete(null, null);
	}

	public boolean containsRecordCode(int code) {
		return count("code = ? AND type = ?", new String[] { String.valueOf(code), SavableContract.SavableType.record.name() }) > 0;
	}

	public boolean containsSavable(Savable s) {
		return count("key_string = ?", new String[] { s.getKeyString() }) > 0;
	}

	public int size() {
		return count(null, null);
	}

	protected int count(String where, String[] args) {
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return 0;
		}
		int n = 0;
		// count(*) returns one row even for an empty table, giving 0.
		Cursor cur = db.query(getTableName(), new String[] { "count(*)" }, where, args, null, null, null);
		if (cur.moveToFirst()) {
			n = cur.getInt(0);
		}
		cur.close();
		db.close();
		return n;
	}

	/**
	 * Keeps the HISTORY_SIZE newest rows and deletes the older ones.
	 */
	public void rotateHistory() {
		// The subquery picks the 50 newest keys by time, and every other row is deleted. With 53
		// rows the 3 oldest go; with 50 or fewer, nothing is deleted.
		delete("key_string NOT IN (SELECT key_string FROM " + getTableName() + " ORDER BY time DESC LIMIT ?)",
				new String[] { String.valueOf(HISTORY_SIZE) });
	}
}
