/*
 * Keeps one shared instance that records a removed favorite by inserting its id and the current
 * time into the table, then starts a favorites sync straight away. The handle comes from the
 * inherited openOrCreateDB. When no handle is returned, neither the row nor the sync happens.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncFavorites;

/**
 * Records the ids of removed favorites in the UNFAV_TABLE of favorites.db so the next sync sends
 * them as "unfav" changes. An id is the key the favorite was sent under: the first field of its
 * tumbler, e.g. "FTD-9001-1001", "MLU-364-12345" or "MLS-364-st=M&keywords=asthma".
 */
public class FavoritesDeletedDB extends DeletedDB {
	/**
	 * Created by the first getFavoritesDeletedDB call with that call's context; later calls return
	 * it and ignore the context they pass.
	 */
	private static FavoritesDeletedDB instance;

	protected Context context;

	private static final String DBNAME = "favorites.db";
	private static final String TABLE_NAME = "UNFAV_TABLE";

	private FavoritesDeletedDB(Context context) {
		super(context);
		this.context = context;
	}

	public static FavoritesDeletedDB getFavoritesDeletedDB(Context context) {
		if (instance == null) {
			instance = new FavoritesDeletedDB(context);
		}
		return instance;
	}

	public void addFavorite(String id) {
		SQLiteDatabase db = openOrCreateDB();
		// No database handle: the deletion is not recorded and no sync is started.
		if (db == null) return;

		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("time", System.currentTimeMillis());
		db.insert(TABLE_NAME, null, cv);
		db.close();

		// Sync once the row is written, so the sync sends the new deletion.
		SyncFavorites.getSyncFavorites(context).sync(null, false);
	}

	public String getDBName() {
		return DBNAME;
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
