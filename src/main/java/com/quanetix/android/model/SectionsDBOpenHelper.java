package com.quanetix.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.index.SQLiteIndex;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SectionsDBOpenHelper extends SQLiteOpenHelper {
	private static final String SECTIONS_DB_TABLE_NAME = "SECTIONS_TABLE";
  	private static final String SECTIONS_DB_NAME = "sections.db";
	private static final int VERSION = 1;


	public SectionsDBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, SECTIONS_DB_NAME, factory, VERSION);
	} 

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String query = "CREATE TABLE IF NOT EXISTS " + SECTIONS_DB_TABLE_NAME + " (indexRIDVerTab STRING PRIMARY KEY, sectionData STRING)";
			db.execSQL(query);
		} catch (Exception e) {
			Log.i("ub",e.toString());
		}
	}


	// gets stored sections info for indexRId-indexVer-tabIndex
	// if none exists, then gets it and stores it for next time
	// this db is used to speed up subsequent index views
	public void setSections(Context context, ArrayList<IndexSection> indexSectionsList, int indexRId, int indexVer, int tabIndex,  Index indexData) {
		// The list is always cleared first, so callers get only the sections for this index.
		indexSectionsList.clear();
		if (indexData instanceof SQLiteIndex) { // SQLite indexes get their section data directly, without caching
			indexData.getSectionData(indexSectionsList);
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			// The cache key is the resource id, version and tab, such as 12-3-0, so a new index
			// version misses the cache and older rows stay in the table.
			String indexRIDVerTabIndex = indexRId + "-" + indexVer + "-" + tabIndex;
			int curSection = 0;
	    	Cursor c = db.query(SECTIONS_DB_TABLE_NAME, new String[] {"indexRIDVerTab", "sectionData"},
					"indexRIDVerTab=\"" + indexRIDVerTabIndex + "\"", null, null, null, null );
    		if (c.getCount() > 0) { // found section data
    			c.moveToFirst();
    			String sectionData = c.getString(1);
    			c.close();
    			// parse sectionData
    			StringTokenizer st = new StringTokenizer(sectionData,",");
    			while (st.hasMoreTokens()) {
    				String name = st.nextToken();
    				// The stored data is expected as name,count pairs. A name that contains a
    				// comma, or an odd number of tokens, throws during parsing.
    				String count = (st.nextToken());
    				IndexSection is = new IndexSection(name, new Integer(count).intValue());
    				indexSectionsList.add(curSection++, is);
    			}
    		} else {
    			c.close();
    			// otherwise, get sectionData for this index and save it for next time
    			String sectionData = indexData.getSectionData(indexSectionsList);
    			ContentValues cv = new ContentValues();
    			cv.put("indexRIDVerTab", indexRIDVerTabIndex);
    			cv.put("sectionData", sectionData);
    			db.insert(SECTIONS_DB_TABLE_NAME, null, cv);
    		}
    		// The database is closed after every call, so each call reopens it.
    		db.close();
    	}
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
		
	}


}
