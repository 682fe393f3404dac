/*
 * Points the RecordDB store at history.db and HISTORY_TABLE; every read, write and trim is
 * RecordDB's, e.g. rotateHistory keeping the 50 newest rows.
 */
package com.quanetix.android.record;

import android.content.Context;

/**
 * The recently viewed records, citations and searches, in history.db. RecordDBListModel and
 * HistoryMedlineDBListModel list it; rotateHistory trims it.
 */
public class HistoryDB extends RecordDB {
	private static final String DBNAME = "history.db";
	private static final String TABLE_NAME = "HISTORY_TABLE";

	public HistoryDB(Context context) {
		super(context);
	}

	protected String getDBName() {
		return DBNAME;
	}

	protected String getTableName() {
		return TABLE_NAME;
	}
}
