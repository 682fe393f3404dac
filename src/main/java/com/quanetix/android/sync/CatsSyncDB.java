/*
 * Keeps three lists that updateCheck computes from profileCats and the live versions in cat_info,
 * and that load then applies in one transaction. Callers therefore add every profile category
 * first, then call updateCheck, then load. Each step opens cats.db afresh through open, which also
 * makes the data directory and the tables, and closes it before returning.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Brings cats.db (tables cats and cat_info) in line with the subscriptions of the profile. The
 * profile's categories are added first, updateCheck compares them with cats.db, and load writes the
 * result: a new category gets a cats row and a cat_info row with status 0 (to download), a new
 * version sets the cat_info live values and status 0, and a category no longer subscribed is
 * removed together with its database file. UpdateService then downloads what has status 0.
 */
public class CatsSyncDB {

	private Context context;
	private String dataDir;
	/**
	 * Set only by the constructor's trial open.
	 */
	private boolean isOK = false;
	/**
	 * Filled by addCategoryFromProfile; updateCheck reads this list but does not clear it.
	 */
	private ArrayList<ProfileCat> profileCats = new ArrayList<ProfileCat>();
	/**
	 * These three hold the results of the last updateCheck, which clears them first, and load
	 * writes them.
	 */
	private ArrayList<ProfileCat> newCats = new ArrayList<ProfileCat>();
	private ArrayList<ProfileCat> updatedCats = new ArrayList<ProfileCat>();
	private ArrayList<Integer> droppedCatCodes = new ArrayList<Integer>();

	private static class ProfileCat {
		String name;
		int version;
		int catCode;
		int metaId;

		ProfileCat(String name, int version, int catCode, int metaId) {
			this.name = name;
			this.version = version;
			this.catCode = catCode;
			this.metaId = metaId;
		}
	}

	/**
	 * Opens cats.db once only to learn whether it can be created and opened.
	 */
	public CatsSyncDB(Context context, String dataDir, String creatorId, String packageName) {
		this.context = context;
		this.dataDir = dataDir;
		SQLiteDatabase db = open();
		if (db != null) {
			isOK = true;
			db.close();
		}
	}

	private SQLiteDatabase open() {
		SQLiteDatabase db = null;
		try {
			// Paths are built by appending file names straight to dataDir, so dataDir must end
			// with a separator.
			new File(dataDir).mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(dataDir + CategoriesDB.DB_NAME, null);
			// Runs on every open, including on an existing cats.db.
			CategoriesDB.createTables(db);
		} catch (SQLiteException se) {
			Log.e("jjj", "CatsSyncDB.open: " + se);
		}
		return db;
	}

	public boolean getIsOK() {
		return isOK;
	}

	public void addCategoryFromProfile(String name, int version, int catCode, int metaId) {
		profileCats.add(new ProfileCat(name, version, catCode, metaId));
	}

	/**
	 * Sorts the profile's categories into new ones and new versions by their cat_info rows, and
	 * lists the cat_info categories the profile no longer has.
	 */
	public void updateCheck() {
		newCats.clear();
		updatedCats.clear();
		droppedCatCodes.clear();
		SQLiteDatabase db = open();
		// If cats.db cannot be opened, all three lists stay empty, so a later load changes
		// nothing.
		if (db == null)
			return;
		HashMap<Integer, Integer> liveVersions = new HashMap<Integer, Integer>();
		Cursor c = db.query(CategoriesDB.DB_TABLE_NAME_CATS_INFO, new String[] {
				CategoriesDB.ColumnNameCatInfo.catcode.name(), CategoriesDB.ColumnNameCatInfo.live_version.name() },
				null, null, null, null, null);
		while (c.moveToNext())
			liveVersions.put(c.getInt(0), c.getInt(1));
		c.close();
		db.close();

		for (ProfileCat pc : profileCats) {
			// remove takes each profile category out of the map, so only the dropped ones remain.
			// For example, live {1:5, 2:3, 4:1} and a profile of 1 v5, 2 v4 and 3 v1 give 2
			// updated, 3 new, 4 dropped and 1 unchanged.
			Integer live = liveVersions.remove(pc.catCode);
			if (live == null)
				newCats.add(pc);
			else if (live != pc.version)
				updatedCats.add(pc);
		}
		droppedCatCodes.addAll(liveVersions.keySet());
	}

	/**
	 * Writes what updateCheck found into cats.db; false when cats.db cannot be written.
	 */
	public boolean load(SyncStatus status, String baseUrl, String customerKey) {
		// The status text is set even when cats.db then fails to open.
		status.setText(context.getString(R.string.updating_your_subscriptions));
		SQLiteDatabase db = open();
		if (db == null)
			return false;
		boolean ok = false;
		String catsTable = CategoriesDB.DB_TABLE_NAME_CATS;
		String infoTable = CategoriesDB.DB_TABLE_NAME_CATS_INFO;
		String where = "catcode=?";
		try {
			// All removals, inserts and updates are committed together or not at all.
			db.beginTransaction();
			for (Integer catCode : droppedCatCodes) {
				String[] args = new String[] { "" + catCode };
				db.delete(catsTable, where, args);
				db.delete(infoTable, where, args);
				// Deleting the file is not part of the database transaction.
				new File(dataDir + catCode + ".db").delete();
			}
			for (ProfileCat pc : newCats) {
				ContentValues cv = new ContentValues();
				cv.put(CategoriesDB.ColumnNameCats.name.name(), pc.name);
				cv.put(CategoriesDB.ColumnNameCats.version.name(), pc.version);
				cv.put(CategoriesDB.ColumnNameCats.catcode.name(), pc.catCode);
				cv.put(CategoriesDB.ColumnNameCats.metaid.name(), pc.metaId);
				// CategoriesDB sets interactions once the file is installed, from its "type".
				cv.put(CategoriesDB.ColumnNameCats.cattype.name(), Category.CatType.content.ordinal());
				// A failed insert throws, so the transaction is never marked successful and
				// nothing from this load is kept.
				db.insertOrThrow(catsTable, null, cv);
				ContentValues ci = new ContentValues();
				ci.put(CategoriesDB.ColumnNameCatInfo.catcode.name(), pc.catCode);
				ci.put(CategoriesDB.ColumnNameCatInfo.live_version.name(), pc.version);
				// No version installed yet, so the category stays unclickable until it is.
				ci.put(CategoriesDB.ColumnNameCatInfo.current_version.name(), -1);
				ci.put(CategoriesDB.ColumnNameCatInfo.live_name.name(), pc.name);
				ci.put(CategoriesDB.ColumnNameCatInfo.new_version_exists.name(), 0);
				ci.put(CategoriesDB.ColumnNameCatInfo.show_new_version_exists.name(), 0);
				ci.put(CategoriesDB.ColumnNameCatInfo.status.name(), 0);
				db.insertOrThrow(infoTable, null, ci);
			}
			for (ProfileCat pc : updatedCats) {
				String[] args = new String[] { "" + pc.catCode };
				ContentValues cv = new ContentValues();
				// Only metaid changes in cats; the name and version in that table stay as they
				// were.
				cv.put(CategoriesDB.ColumnNameCats.metaid.name(), pc.metaId);
				db.update(catsTable, cv, where, args);
				// The installed version stays usable until the new one is moved in (status 2).
				ContentValues ci = new ContentValues();
				ci.put(CategoriesDB.ColumnNameCatInfo.live_version.name(), pc.version);
				ci.put(CategoriesDB.ColumnNameCatInfo.live_name.name(), pc.name);
				ci.put(CategoriesDB.ColumnNameCatInfo.new_version_exists.name(), 1);
				ci.put(CategoriesDB.ColumnNameCatInfo.show_new_version_exists.name(), 1);
				ci.put(CategoriesDB.ColumnNameCatInfo.status.name(), 0);
				db.update(infoTable, ci, where, args);
			}
			db.setTransactionSuccessful();
			ok = true;
		} catch (SQLiteException se) {
			Log.e("jjj", "CatsSyncDB.load: " + se);
		} finally {
			db.endTransaction();
			db.close();
		}
		return ok;
	}
}
