package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

public class RecordDBListModel extends RecordListModel {
	private RecordDB db = null;
	
	public RecordDBListModel(Activity a, RecordDB db) {
		super(a);
		this.db = db;
		
		// set data for List Model from DB
		setRecs(db);
	}

	/**
	 * The time is stamped before the list check, so a duplicate record still gets a fresh time
	 * written to the db. The db is written only after the in-memory list accepts or rejects the
	 * record.
	 */
	public boolean addRecord(Record r) {
		r.setTime(System.currentTimeMillis());
		boolean ret = super.addRecord(r);
		if (ret == true) { // only add to the db if the record was added to the list
			db.addSavable(r,true);
		} else if (ret == false && r != null) { // record is already in the list
			db.updateSavableTime(r,r.getTime()); // marks the record as newest in the db
		}
		return ret;
	}	

	public void rotateHistory() {
		db.rotateHistory();
	}
	
	public boolean remove(Record r) {
		boolean removedIt = super.remove(r);
		// Removing from the db and from all tags happens only when the record was found in memory,
		// so a record that is only in the db stays there.
		if (removedIt == true) {
			db.removeSavable(r);
   		db.removeRecFromAllTags(r);
		}
		return removedIt;
	}
	
	public void removeAll() {
		super.removeAll();
		db.removeAll();
	}	

	/**
	 * Checks the db, not the in-memory list, so this can differ from what the adapter currently
	 * shows.
	 */
	public boolean containsRecord(Record r) {
		return db.containsRecordCode(r.id);
	}
	
	public void refreshFromDB() {
		setRecs(db);
	}	

}
