/*
 * Keeps the table versions in a SQLite file at dataDir + dbName. It can read every row, replace a
 * row by extra, or delete by extra. Every call opens the file, creating its directory and table
 * when needed, does its work and closes it, all inside one static lock. That way calls from any
 * instance on any thread run one at a time.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * The ledger of the category databases installed on the device (versions.db): one row per
 * database with the id, version, type, extra (the catcode) and date the server listed for it.
 * Download threads write it at the same time, so every access is serialized.
 */
public class SQLiteDatabaseFile {

	private static final String TABLE_NAME = "versions";
	/**
	 * The lock is static, so it serializes all instances, even ones created for different paths.
	 */
	private static final Object lock = new Object();
	private String path;

	public SQLiteDatabaseFile(String dataDir, String dbName) {
		path = dataDir + dbName;
	}

	private SQLiteDatabase open() {
		// Creating the parent dirs first lets openOrCreateDatabase succeed before the data dir
		// exists.
		new File(path).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (id TEXT, version TEXT, type TEXT, extra TEXT, date TEXT);");
		return db;
	}

	public ArrayList<SQLiteRec> getRecords() {
		ArrayList<SQLiteRec> recs = new ArrayList<SQLiteRec>();
		synchronized (lock) {
			try {
				SQLiteDatabase db = open();
				Cursor c = db.query(TABLE_NAME, new String[] { "id", "version", "type", "extra", "date" },
						null, null, null, null, null);
				while (c.moveToNext())
					recs.add(new SQLiteRec(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), -1));
				c.close();
				db.close();
			} catch (SQLiteException se) {
				// A database error is logged, and the caller gets the rows read before it,
				// possibly none, instead of an exception.
				Log.e("jjj", "SQLiteDatabaseFile.getRecords: " + se);
			}
		}
		return recs;
	}

	/** Records the database as installed, replacing any earlier row for the same extra. */
	public void addVersionInfo(SQLiteRec rec) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = open();
				// Deleting by extra before inserting keeps at most one row per extra. Adding a
				// record whose extra matches an existing row replaces that row's id, version, type
				// and date.
				db.delete(TABLE_NAME, "extra=?", new String[] { rec.getExtra() });
				ContentValues cv = new ContentValues();
				cv.put("id", rec.getID());
				cv.put("version", rec.getVersion());
				cv.put("type", rec.getType());
				cv.put("extra", rec.getExtra());
				cv.put("date", rec.getDate());
				db.insert(TABLE_NAME, null, cv);
				db.close();
			} catch (SQLiteException se) {
				Log.e("jjj", "SQLiteDatabaseFile.addVersionInfo: " + se);
			}
		}
	}

	public void removeVersionInfo(SQLiteRec rec) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = open();
				// Removal matches on extra alone, so every row with that extra goes, whatever its
				// id or version.
				db.delete(TABLE_NAME, "extra=?", new String[] { rec.getExtra() });
				db.close();
			} catch (SQLiteException se) {
				Log.e("jjj", "SQLiteDatabaseFile.removeVersionInfo: " + se);
			}
		}
	}
}
