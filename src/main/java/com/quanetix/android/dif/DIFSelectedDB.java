/*
 * Keeps the user's chosen drugs in a small application-level SQLite database that outlives the
 * activity, one row per name with its codes as comma-separated text. add and remove change rows,
 * and getChosen reads them back in insertion order. The public readers turn those rows into code
 * lists, Drug objects rebuilt through DIFDB, or duplicate groups. There is one database file and
 * one instance, so every category's checker reads the same table.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored choice of drugs: table selected(name, codes) with each chosen name and its drug codes
 * joined by commas, in the order chosen.
 */
public class DIFSelectedDB extends SQLiteOpenHelper {

	private static final String TABLE = "selected";

	/**
	 * Created once from the application context, so it keeps no activity alive.
	 */
	private static DIFSelectedDB instance = null;

	private DIFSelectedDB(Context context) {
		super(context, "difselected.db", null, 1);
	}

	public static DIFSelectedDB getInstance(Activity activity) {
		if (instance == null)
			instance = new DIFSelectedDB(activity.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, so a name can be chosen only once, and rowid keeps the order in
		// which names were chosen.
		db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, codes TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** @return the number of chosen drugs */
	public int size() {
		// Counts rows, which means chosen names, not drug codes.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	public void add(Drug drug) {
		ContentValues cv = new ContentValues();
		cv.put("name", drug.getName());
		// For example, a drug with codes 5 and 9 is stored as "5,9", in the order of the Drug's
		// key set.
		cv.put("codes", TextUtils.join(",", drug.getDrugs().keySet()));
		// A name already present is left as it is, codes included, rather than replaced.
		getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void remove(Drug drug) {
		// Removes by name only, and removing a name that is not chosen does nothing.
		getWritableDatabase().delete(TABLE, "name=?", new String[] { drug.getName() });
	}

	/** @return the chosen names, each with its codes */
	private LinkedHashMap<String, String[]> getChosen() {
		LinkedHashMap<String, String[]> chosen = new LinkedHashMap<String, String[]>();
		Cursor c = getReadableDatabase().rawQuery("SELECT name, codes FROM " + TABLE + " ORDER BY rowid", null);
		while (c.moveToNext())
			chosen.put(c.getString(0), c.getString(1).length() == 0 ? new String[0] : c.getString(1).split(","));
		c.close();
		return chosen;
	}

	/** @return the codes of all chosen drugs */
	public ArrayList<String> getSelectedDrugCodes(Activity activity) {
		ArrayList<String> codes = new ArrayList<String>();
		// Codes are concatenated in the order chosen, so a code held by two chosen names appears
		// twice.
		for (String[] c : getChosen().values())
			Collections.addAll(codes, c);
		return codes;
	}

	/**
	 * @param sortByName true for name order, false for the order chosen
	 * @return the chosen drugs by name, read from the category
	 */
	public LinkedHashMap<String, Drug> getSelectedDrugItems(Activity activity, boolean sortByName) {
		ArrayList<String> names = new ArrayList<String>(getChosen().keySet());
		if (sortByName)
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		DIFDB difDB = DIFDB.getInstance(activity);
		LinkedHashMap<String, Drug> drugs = new LinkedHashMap<String, Drug>();
		for (String name : names)
			drugs.put(name, difDB.getDrug(name));
		return drugs;
	}

	/**
	 * @param singleDrug only the duplicates of this drug, or null for all
	 * @return one item per drug code that more than one chosen drug holds
	 */
	public ArrayList<DuplicateDrugsItem> getDuplicates(Drug singleDrug) {
		LinkedHashMap<String, ArrayList<String>> holders = new LinkedHashMap<String, ArrayList<String>>();
		// Inverts name to codes into code to names. For example, with A holding 5 and 9 and B
		// holding 9, code 9 maps to [A, B].
		for (Map.Entry<String, String[]> e : getChosen().entrySet()) {
			for (String code : e.getValue())
				holders.computeIfAbsent(code, k -> new ArrayList<String>()).add(e.getKey());
		}
		ArrayList<DuplicateDrugsItem> duplicates = new ArrayList<DuplicateDrugsItem>();
		for (ArrayList<String> names : holders.values()) {
			// A code held by one name alone is no duplicate. With singleDrug set to B, only groups
			// that contain B are kept.
			if (names.size() > 1 && (singleDrug == null || names.contains(singleDrug.getName())))
				duplicates.add(new DuplicateDrugsItem(names));
		}
		return duplicates;
	}
}
