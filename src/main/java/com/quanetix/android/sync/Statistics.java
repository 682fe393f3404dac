/*
 * Keeps a counter for each pair of category code and record code in stats.db, opened in private
 * mode, and uploads all counters in one POST. incrementCount reads the matching row and either
 * rewrites it with the count plus one or inserts it with count 1. send joins all rows into a
 * pipe-separated list of catCode,recCode,recCount triples, posts it, and clears the table once the
 * server accepts it. Each public call opens its own database handle and closes it before
 * returning.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class Statistics
{

  private static final String DBNAME = "stats.db";
  private static final String REC_CODE_COUNT_TABLE_NAME = "REC_CODE_TABLE";
  private static final String REC_CODE_COUNT_COLUMNS =
    " (" + "catCode INTEGER" + ", " + "recCode INTEGER" + ", " + "recCount INTEGER" + ");";

  /**
   * Returns null if the database cannot be opened. Creating the table is idempotent, and a failure
   * there is only logged, so a handle may come back without the table.
   */
  private static SQLiteDatabase openOrCreateDB(Context context)
  {
    SQLiteDatabase db = null;
    try
    {
      db = context.openOrCreateDatabase(DBNAME, 0, null);
    } catch (Exception eOC)
    {
    }
    if (db != null)
    {
      try
      {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + REC_CODE_COUNT_TABLE_NAME + REC_CODE_COUNT_COLUMNS);
      } catch (Exception eTableCreate)
      {
        Log.i("ub", eTableCreate.toString());
      }
    }
    return db;
  }

   /**
    * In-memory copy of one row of the count table.
    */
   private class RecCodeCount
  {  	
  	int catCode = 0;
  	int recCode = 0;
  	int recCount = 0;

  	RecCodeCount(int catCode, int recCode, int recCount){
  		this.catCode = catCode;
  		this.recCode = recCode;
  		this.recCount = recCount;
  	}

  	void incrementCount(){
  		this.recCount += 1;
  	}
  }

  /**
   * Rows with category code 0 are never written. With updateOldEntry only recCount changes, on the
   * row matching both codes; otherwise a new row is inserted without a duplicate check.
   */
  private void storeEntryInDB(SQLiteDatabase db, RecCodeCount rcCount, boolean updateOldEntry)
  {
    ContentValues values = new ContentValues();
    if(rcCount != null && rcCount.catCode != 0){
    		if(updateOldEntry){
    			//find old entry and update it
    			values.put("recCount", rcCount.recCount);
    			db.update(REC_CODE_COUNT_TABLE_NAME, values, "catCode=" + rcCount.catCode + " AND " + "recCode=" + rcCount.recCode, null);
    		}else{
    			//store new entry
    			values.put("catCode", rcCount.catCode);
    			values.put("recCode", rcCount.recCode);
    			values.put("recCount", rcCount.recCount);
    			db.insert(REC_CODE_COUNT_TABLE_NAME, null, values);
    		}
    	}
	}

  /**
   * Resolves the category name through CategoriesDB and counts under the code it returns.
   */
  public void incrementCount(Context cxt, String catName, int recCode){
	  CategoriesDB cdb = CategoriesDB.getCategoriesDB(cxt);
	  
	  int catCode = cdb.getCatCode(catName);
	  incrementCount(cxt, catCode, recCode);
  }
  
  /**
   * Example: a stored count of 4 for the pair becomes 5, and a pair with no row is inserted with
   * 1. A category code of 0 is dropped by storeEntryInDB.
   */
  public void incrementCount(Context cxt, int catCode, int recCode){
	Cursor cursor = null;
    SQLiteDatabase db  = openOrCreateDB(cxt);
	RecCodeCount countRec = null;

    String []columns = {"catCode","recCode","recCount"};
    cursor = db.query(REC_CODE_COUNT_TABLE_NAME,
    				columns,
                    "catCode=" + catCode + " AND " + "recCode=" + recCode,
                    null,null,null,null);
    int count = cursor.getCount();
	if(count>0){
		//get cat code, rec code and counts
		cursor.moveToFirst();
		countRec = new RecCodeCount(cursor.getInt(0), cursor.getInt(1),cursor.getInt(2));
		cursor.close();
		countRec.incrementCount();
		storeEntryInDB(db, countRec, true);
	}else{
		//no entry exists
		cursor.close();
		countRec = new RecCodeCount(catCode , recCode, 1);
		storeEntryInDB(db, countRec, false);
	}	    
    db.close();
  }

  
  /**
   * Builds one catCode,recCode,recCount string per row, skipping category code 0. It always
   * appends a final entry 10000,0,searchCount, even when statsdb is null.
   */
  private static ArrayList<String> getAllRecCodeCountStrings(SQLiteDatabase statsdb, int searchCount){

    Cursor cursor = null;
    ArrayList<String> countStrings = new ArrayList<String>();

    if (statsdb != null){
   	    String []columns = {"catCode","recCode","recCount"};

    	try {
            cursor = statsdb.query(REC_CODE_COUNT_TABLE_NAME,
							               columns,
							               null,null,null,null,null);
    		cursor.moveToFirst();
    		int cdbCatCode, recCode, recCount;

    		// moveToFirst runs before this check; an empty table simply adds no row strings.
    		if(cursor.getCount() > 0){
    			do{
    				cdbCatCode = cursor.getInt(cursor.getColumnIndex("catCode"));
    				if(cdbCatCode != 0){
    					recCode = cursor.getInt(cursor.getColumnIndex("recCode"));
    					recCount = cursor.getInt(cursor.getColumnIndex("recCount"));
    					String strCdbCatCode = Integer.toString(cdbCatCode);
    					String strRecCode = Integer.toString(recCode);
    					strCdbCatCode += "," + strRecCode;
    					String strRecCount = Integer.toString(recCount);
    					strCdbCatCode += "," + strRecCount;
    					countStrings.add(strCdbCatCode);
    				}	
    			}while (cursor.moveToNext());
    		}

    	} finally {
            if (null != cursor)
				cursor.close();
        }
    }
    int cdbCatCode = 10000;
    int recCode = 0;
    String strCdbCatCode = Integer.toString(cdbCatCode);
    String strRecCode = Integer.toString(recCode);
    strCdbCatCode += "," + strRecCode;
    String strRecCount = Integer.toString(searchCount);
    strCdbCatCode += "," + strRecCount;
    countStrings.add(strCdbCatCode);
    return countStrings;
  }
  	
  //get the count string for the url
private static String getUrlRecCountString(ArrayList<String> countStringList){
  	// Example: entries 5,2,3 and 10000,0,4 give 5,2,3|10000,0,4; an empty list gives an empty
  	// string.
  	String urlCountString = "";
  	int len = countStringList.size();
  	for(int i=0; i<len; i++){
  		urlCountString += countStringList.get(i);
  		if(i < len-1)
  			urlCountString += "|";
  	}
  	return urlCountString;
  }

  
  public void send(Context cxt, String baseUrl, 
		  			String creatorId, 
		  			String prodRelease, 
		  			int searchCount,
		  			boolean webVisit){
	// Nothing is sent when the database cannot be opened.
	SQLiteDatabase db  = openOrCreateDB(cxt);
	if(db!=null){
		ArrayList<String> recCountStrings = getAllRecCodeCountStrings(db, searchCount);
		String urlCountString = getUrlRecCountString(recCountStrings);
		Log.i("ub", "stats sending recCountString: " +urlCountString);
		int numEnteries = recCountStrings.size();
  
		HashMap<String, String> args=new HashMap<String, String>();
		// The count list travels in parameter co, next to the creator id, platform, a fixed
		// version 5.2, build string and product release.
		String url = baseUrl + "cogniq/update/srs";
		args.put( "id", creatorId);
		args.put( "pl", UBActivity.getPlatform(cxt));
		args.put( "ver", "5.2");
		args.put( "pv", UBActivity.getBuildString(cxt));
		args.put( "pr", prodRelease);
		args.put( "co", urlCountString);
		//send to server
		String retVal = null;
		try {
			// An unknown host leaves retVal null. Only an empty reply or one beginning with OK
			// clears the table, so unsent counts stay for the next call.
			retVal = HttpConnectivity.httpPost(url, args);
		} catch (UnknownHostException e) {
		}
		//check for success
		if(retVal != null && (retVal.equals("") || retVal.startsWith("OK"))){
			//remove entries from db
			db.delete(REC_CODE_COUNT_TABLE_NAME, null, null);
    	}
		db.close();
	}
  } 

}
