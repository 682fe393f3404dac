/*
 * Records the ids of deleted notes, with the time of deletion, as rows in a table of a local
 * SQLite database, then starts a notes sync. One shared instance is handed out by
 * getNotesDeletedDB, and getDBName and getTableName give the database file and table this class
 * uses.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncNotes;

public class NotesDeletedDB extends DeletedDB {
    /**
     * Created on the first call to getNotesDeletedDB and reused after that, so only the Context
     * from that first call is kept.
     */
    private static NotesDeletedDB	instance;
  
    protected Context context;
    
    private static final String		DBNAME =					"notes.db";
    private static final String		TABLE_NAME = 				"UNNOTE_TABLE";

    private NotesDeletedDB(Context context) {
		super(context);
		this.context = context;
	}    
    
    public static NotesDeletedDB getNotesDeletedDB(Context context) {
    	if(instance == null) {
    		instance = new NotesDeletedDB(context);
    	}

    	return instance;
    }    
    
    public void addNote(Note note) {
    	if(note == null) return;
    	
    	String id = note.getID(true);
    	
    	SQLiteDatabase db = openOrCreateDB();
    	// If the database cannot be opened, nothing is recorded and no sync is started.
    	if(db == null) return;
    	
    	//-- Record the deleted note's id and the time it was deleted
    	long time = System.currentTimeMillis();
    	
    	ContentValues cv = new ContentValues();
    	cv.put("id", id);
    	cv.put("time", time);
    	// Each deletion adds one row: the note id, and the time as epoch milliseconds.
    	db.insert(TABLE_NAME, null, cv);    

    	
    	db.close();

    	// A sync is requested after every recorded deletion, once the database has been closed.
    	SyncNotes.getSyncNotes(context).sync(null, false);
    }
    
    public String getDBName() {
    	return DBNAME;
    }
    
    public String getTableName() {
    	return TABLE_NAME;
    }     
}
