/*
 * Extends RecordDB with caching, tagging and sync logging for favorites. refresh rebuilds three
 * caches in one pass: the ordered list of FavMedRecords, a map from tag to favorites and a map
 * from favorite to tags. Callers read them through the getters until the next refresh. Removals
 * made here go through removeSavable, which also clears tags and logs the sync id in
 * FavoritesDeletedDB; removals the server asked for call delete directly. Tag calls are passed to
 * TagTable, each with a freshly opened handle.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.savables.TagTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The favorites, in favorites.db, with their tags (TagTable, keyed by Savable.getKeyString()).
 * A favorite removed here is logged in FavoritesDeletedDB for the next sync; refresh() loads the
 * list and both tag maps together.
 */
public class FavoritesDB extends RecordDB {
	private static FavoritesDB instance;

	private static final String DBNAME = "favorites.db";
	private static final String TABLE_NAME = "FAVORITES_TABLE";

	/**
	 * These caches are replaced whole by refresh and are not touched by the add or remove methods
	 * here, so they are stale until the next refresh.
	 */
	private ArrayList<FavMedRecord> list = new ArrayList<FavMedRecord>();
	private Map<String, List<FavMedRecord>> tagRecords = new HashMap<String, List<FavMedRecord>>();
	/**
	 * Keyed by FavMedRecord, whose equality is its savable's key string, so a new FavMedRecord for
	 * the same savable finds the entry.
	 */
	private Map<FavMedRecord, List<String>> recordTags = new HashMap<FavMedRecord, List<String>>();

	private FavoritesDB(Context context) {
		super(context);
	}

	public static FavoritesDB getInstance(Context context) {
		if (instance == null) {
			instance = new FavoritesDB(context.getApplicationContext());
		}
		return instance;
	}

	protected String getDBName() {
		return DBNAME;
	}

	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Reloads the favorites, newest first, and the tags of each: every favorite maps to a list,
	 * empty when it has no tags.
	 */
	public void refresh() {
		ArrayList<FavMedRecord> newList = new ArrayList<FavMedRecord>();
		Map<String, List<FavMedRecord>> newTagRecords = new HashMap<String, List<FavMedRecord>>();
		Map<FavMedRecord, List<String>> newRecordTags = new HashMap<FavMedRecord, List<String>>();
		// The maps are built in local variables and swapped in at the end, so the fields change
		// only once the pass has finished.
		for (Savable s : getAllSavables(context)) {
			FavMedRecord fmr = toFavMedRecord(s);
			List<String> tags = getTagTableDB().getTagsForSavable(openOrCreateDB(), s.getKeyString());
			newList.add(fmr);
			newRecordTags.put(fmr, tags);
			for (String tag : tags) {
				// A tag's list is created with its first favorite; e.g. A tagged x and y and B
				// tagged x give x to [A, B] and y to [A].
				if (!newTagRecords.containsKey(tag)) {
					newTagRecords.put(tag, new ArrayList<FavMedRecord>());
				}
				newTagRecords.get(tag).add(fmr);
			}
		}
		list = newList;
		tagRecords = newTagRecords;
		recordTags = newRecordTags;
	}

	private FavMedRecord toFavMedRecord(Savable s) {
		// Anything that is not a Record is cast to MedlineDBSavable.
		return (s instanceof Record) ? new FavMedRecord(context, (Record) s) : new FavMedRecord(context, (MedlineDBSavable) s);
	}

	public ArrayList<FavMedRecord> getList() {
		return list;
	}

	public Map<String, List<FavMedRecord>> getTagRecords() {
		return tagRecords;
	}

	public Map<FavMedRecord, List<String>> getRecordTags() {
		return recordTags;
	}

	/**
	 * The favorites saved or changed at or after sinceMs, newest first.
	 */
	public ArrayList<FavMedRecord> getFavMedRecordsByDate(Context c, long sinceMs) {
		ArrayList<FavMedRecord> result = new ArrayList<FavMedRecord>();
		// Inclusive, so a favorite stamped exactly at sinceMs is returned.
		for (Savable s : query(c, "time >= ?", new String[] { String.valueOf(sinceMs) }, null)) {
			result.add(toFavMedRecord(s));
		}
		return result;
	}

	/**
	 * The saved search whose params (the code of an "MLS-364-code" id) are code, or null.
	 */
	public FavMedRecord getFavMedRecord(String code) {
		ArrayList<Savable> found = query(context, "type = ? AND params = ?",
				new String[] { SavableContract.SavableType.search.name(), code }, null);
		return found.isEmpty() ? null : toFavMedRecord(found.get(0));
	}

	/**
	 * Adds a record the server sent, under its title and catcode.
	 */
	public boolean addRecord(Record record, String title, int catcode) {
		// The catcode passed in is used; when getAddContentValues returns null, the title is
		// skipped and insert receives null.
		ContentValues cv = record.getAddContentValues(context, false, catcode);
		if (cv != null) {
			cv.put("title", title);
		}
		return insert(cv);
	}

	/**
	 * Removes the favorite and its tags, and logs it for the sync when it was there.
	 */
	@Override
	public int removeSavable(Savable s) {
		// The removed-row count decides whether to log, so removing something absent logs nothing;
		// its tags are cleared either way.
		int n = super.removeSavable(s);
		removeRecFromAllTags(s);
		if (n > 0) {
			FavoritesDeletedDB.getFavoritesDeletedDB(context).addFavorite(getSyncId(s));
		}
		return n;
	}

	public void removeRecord(FavMedRecord fmr) {
		removeSavable(fmr.getSavable());
	}

	/**
	 * Removes the record with this code, as the server asked; it is not logged again.
	 */
	public void removeRecord(int code) {
		// Calls delete directly instead of removeSavable, so neither the deletion log nor the tag
		// table is touched.
		delete("code = ? AND type = ?", new String[] { String.valueOf(code), SavableContract.SavableType.record.name() });
	}

	/**
	 * Removes every favorite and tag, logging each favorite for the sync.
	 */
	@Override
	public void removeAll() {
		// Goes one by one through removeSavable so that each favorite is logged and untagged.
		for (Savable s : getAllSavables(context)) {
			removeSavable(s);
		}
	}

	/**
	 * The key a favorite goes to the server under: a search's type code, 364 and its params; for
	 * the others their key string.
	 */
	private static String getSyncId(Savable s) {
		if (s.getSavableType() == SavableContract.SavableType.search) {
			// E.g. a search with type code X and params q1 goes as X-364-q1.
			return s.getSavableTypeCode().name() + "-364-" + ((MedlineDBSavable) s).getParamsString();
		}
		return s.getKeyString();
	}

	/**
	 * The key the tag table uses for this record or MEDLINE item.
	 */
	public static String getRecParamsForTagTable(Record record, MedlineDBSavable mdbs) {
		// Null when both are null.
		return record != null ? record.getKeyString() : (mdbs != null ? mdbs.getKeyString() : null);
	}

	// Tags. Every TagTable method closes the handle it is given, so each call gets a new one.

	private TagTable getTagTableDB() {
		// The handle given to the constructor is closed at once; each method below is given its
		// own fresh handle.
		SQLiteDatabase db = openOrCreateDB();
		TagTable tt = new TagTable(db);
		db.close();
		return tt;
	}

	public ArrayList<String> getAllTags() {
		return getTagTableDB().getAllTags(openOrCreateDB());
	}

	public boolean getIsTagged(Savable s) {
		return getTagTableDB().getIsTagged(openOrCreateDB(), s.getKeyString());
	}

	public ArrayList<Boolean> getTagsForSavable(Savable s, ArrayList<String> outAllTags) {
		return getTagTableDB().getTagsForSavable(openOrCreateDB(), s.getKeyString(), outAllTags);
	}

	/**
	 * With updateTime the favorite's time moves to now, so the next sync sends its new tags.
	 */
	public boolean addTagsToDB(Savable s, ArrayList<String> tags, boolean updateTime) {
		boolean added = getTagTableDB().addTagsToDB(openOrCreateDB(), s.getKeyString(), tags);
		if (updateTime) {
			// The time is moved after the tags are written, whether or not any were added.
			updateSavableTime(s, System.currentTimeMillis());
		}
		return added;
	}

	public boolean removeRecFromSpecificTags(Savable s, ArrayList<String> tags, boolean updateTime) {
		boolean removed = getTagTableDB().removeRecFromSpecificTags(openOrCreateDB(), s.getKeyString(), tags);
		if (updateTime) {
			updateSavableTime(s, System.currentTimeMillis());
		}
		return removed;
	}

	@Override
	public void removeRecFromAllTags(Savable s) {
		removeRecFromAllTags(s.getKeyString());
	}

	public void removeRecFromAllTags(String key) {
		getTagTableDB().removeRecFromAllTags(openOrCreateDB(), key);
	}
}
