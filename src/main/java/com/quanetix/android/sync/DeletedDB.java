/*
 * Keeps a log of deleted record ids with their times in an SQLite table whose database file and
 * table name come from a subclass. Each public call opens the database through openOrCreateDB,
 * which also creates the table when absent, does its work and closes it again, so no connection is
 * held between calls. A failed open turns each call into a no-op or an empty or zero result.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public abstract class DeletedDB {
	private Context context;
	
	public DeletedDB(Context c) {
		context = c;
	}
	
	public void removeAll() {
		SQLiteDatabase db = openOrCreateDB();
		
		if (db != null) {
			db.delete(getTableName(), null, null);
			db.close();
		}
	}
	
	public void removeRecord(String id) {
		SQLiteDatabase db = openOrCreateDB();
		
		if (db != null) {
			// Deletes every row with this id, so duplicates go together.
			db.delete(getTableName(), "id=?", new String[]{ id });
			db.close();
		}		
	}
	
	protected SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;
        try {
        	// The file lives in the directory returned by UBActivity.getDataDir; an open failure
        	// is printed and null is returned.
        	db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + getDBName(),
        			null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
        			| SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException se) {
        	se.printStackTrace();
        }
        
		try {
			if (db != null) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + "(time LONG, id STRING);");
			}
		} catch (Exception e) {
			Log.i("ub", e.toString());
		}	
		return db;
	}
	
	/** Returns an array list of record ids that have been
	 * deleted since the deletedTime, newest first.  If deletedTime == 0
	 * then all records are added.
	 */
	public ArrayList<String> getRecordsAfterDate(long deletedTime) {
		ArrayList<String> recs = new ArrayList<String>();
		
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) { return recs; }

		Cursor c;

		try {
			// The bound is inclusive, so a row logged at exactly deletedTime is returned.
			c = db.query(getTableName(), 
					new String[]{ "id" }, "time >= ?" , new String[]{ deletedTime + "" },
					null, null, "time DESC");

			while (c.moveToNext()) {
				recs.add(c.getString(c.getColumnIndex("id")));
			}			
			c.close();

		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}
		// Closed even when the query threw, since the catch ends before this line.
		db.close();
		return recs;
	}
	
	/** Number of rows in the table.
	 */
    public int size() {
    	int num = 0;
    	try {
    		SQLiteDatabase db = openOrCreateDB();
    		if (db == null) { return num; }
    		String [] args = { };

    		// count(*) yields one row, read through its alias size.
    		Cursor c = db.rawQuery("SELECT count(*) as size from " + getTableName(), args);
    		if (c.getCount() == 1) {
    			c.moveToFirst();
    			num = c.getInt(c.getColumnIndex("size"));
    		}
    		c.close();
    		db.close();
    	} catch (SQLiteException se) {
    		Log.i("ub", se.getMessage());
    	}
    	return num;
    }
    
    protected abstract String getTableName();
    
    protected abstract String getDBName();

}
