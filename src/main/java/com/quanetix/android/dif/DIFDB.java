/*
 * Reads the checker's SQLite tables one query at a time through read, which opens the category
 * database read-only, feeds every row to a callback and closes it again. Callers get picker names
 * merged with their codes, interactions among the chosen codes or of one drug, shared effects, and
 * a no-interaction list that combines those results with DIFSelectedDB. The single cached instance
 * belongs to one starting Intent; a different Intent replaces it, so queries go to the database of
 * the category being shown.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Reads the drug-interactions category's own tables:
 * <ul>
 * <li>drugs(code INTEGER PRIMARY KEY, generic TEXT, class TEXT): the drugs</li>
 * <li>names(name TEXT, code INTEGER): the names one picks (generic or brand), each standing for
 * one or more drug codes</li>
 * <li>interactions(codea INTEGER, codeb INTEGER, severity TEXT, code INTEGER): severity X, 1, 2
 * or 3; code is the record code (ct.name) of the monograph</li>
 * <li>effects(id INTEGER PRIMARY KEY, single TEXT, effect TEXT): an effect, with its text for
 * one drug and for several drugs having it (additive)</li>
 * <li>drugeffects(code INTEGER, effectid INTEGER): which drugs have which effect</li>
 * </ul>
 */
public class DIFDB {

	/** The chosen drugs without interactions (severity N), the last group of the list. */
	static ArrayList<DrugInteractionItem> noInteractions = new ArrayList<DrugInteractionItem>();

	/**
	 * Replaced whenever getInstance sees a different Intent object, compared by identity.
	 */
	private static DIFDB instance = null;

	/**
	 * Kept only to tell whether the cached instance still belongs to the calling activity.
	 */
	private Intent intent;
	private String dbPath;

	private interface RowReader {
		void row(Cursor c);
	}

	private DIFDB(Intent intent, String dbPath) {
		this.intent = intent;
		this.dbPath = dbPath;
	}

	/**
	 * @return the database of the category the activity was started with (extra dif_category)
	 */
	public static DIFDB getInstance(Activity activity) {
		// The comparison is by identity, so an activity started again with a new Intent gets a
		// fresh instance even for the same category.
		if (instance == null || instance.intent != activity.getIntent()) {
			ContentCategory cat = activity.getIntent().getParcelableExtra(UBActivity.IntentExtraField.dif_category.name());
			instance = new DIFDB(activity.getIntent(), cat.getSQLStyleDBPath(activity));
		}
		return instance;
	}

	private void read(String sql, ArrayList<String> args, RowReader reader) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			// Each call opens and closes its own read-only connection, so no connection outlives a
			// query. NO_LOCALIZED_COLLATORS skips the locale collator setup.
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			c = db.rawQuery(sql, args.toArray(new String[args.size()]));
			while (c.moveToNext())
				reader.row(c);
		} catch (SQLiteException e) {
			Log.e("diftag", "DIFDB: " + e.getMessage());
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
	}

	/** "?,?,?" for n values */
	private static String marks(int n) {
		// For n = 3 the loop appends "?" and then ",?" twice, giving "?,?,?". For n = 0 the result
		// is empty.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}

	/** @return every drug one can pick, by name */
	public ArrayList<Drug> getAllDrugs() {
		return readDrugs("", new ArrayList<String>());
	}

	/** @return the drug of that name (without codes if the category has none) */
	public Drug getDrug(String name) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(name);
		// The name must match exactly as stored, using SQLite's default case-sensitive comparison.
		ArrayList<Drug> drugs = readDrugs(" WHERE n.name=?", args);
		// An unknown name still yields a Drug with no codes added, so this method never returns
		// null.
		return drugs.isEmpty() ? new Drug(name) : drugs.get(0);
	}

	private ArrayList<Drug> readDrugs(String where, ArrayList<String> args) {
		final LinkedHashMap<String, Drug> drugs = new LinkedHashMap<String, Drug>();
		// One name can join to several drug rows. Rows are ordered by name ignoring case, then by
		// generic name, which sets both the list order and the order in which each Drug receives
		// its codes.
		read("SELECT n.name, n.code, d.generic FROM names n JOIN drugs d ON d.code=n.code" + where
				+ " ORDER BY n.name COLLATE NOCASE, d.generic", args, c -> {
			// Rows of one name merge into one Drug. For example, a name standing for codes 5 and 9
			// gives one entry with two addDrug calls.
			Drug drug = drugs.get(c.getString(0));
			if (drug == null) {
				drug = new Drug(c.getString(0));
				drugs.put(drug.getName(), drug);
			}
			drug.addDrug(c.getInt(1), c.getString(2));
		});
		// The LinkedHashMap keeps the query's name order in the returned list.
		return new ArrayList<Drug>(drugs.values());
	}

	/** @return the codes the drug's name stands for */
	public ArrayList<String> getAllDrugCodesByName(Drug drug) {
		final ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();
		args.add(drug.getName());
		read("SELECT code FROM names WHERE name=?", args, c -> codes.add(c.getString(0)));
		return codes;
	}

	/**
	 * @param codes the codes of the chosen drugs
	 * @param drugs the chosen drugs by name, for the names the rows show
	 * @return the interactions among the codes
	 */
	public ArrayList<DrugInteractionItem> getInteractions(ArrayList<String> codes, LinkedHashMap<String, Drug> drugs) {
		// The codes are bound twice, once for each IN list, so there are twice as many arguments
		// as codes. For example, codes 5 and 9 give the arguments 5, 9, 5, 9.
		ArrayList<String> args = new ArrayList<String>(codes);
		args.addAll(codes);
		// Both ends must be chosen codes, so only interactions within the selection come back.
		return readInteractions("i.codea IN (" + marks(codes.size()) + ") AND i.codeb IN (" + marks(codes.size()) + ")",
				args, codes, drugs, null);
	}

	/**
	 * @param codes the codes of one drug
	 * @param name its name
	 * @return the interactions of the drug with any other drug, the drug as drug A
	 */
	public ArrayList<DrugInteractionItem> getInteractionsForSingleDrug(ArrayList<String> codes, String name) {
		ArrayList<String> args = new ArrayList<String>(codes);
		args.addAll(codes);
		// OR instead of AND returns any interaction touching one of the drug's codes, whatever the
		// other drug is.
		return readInteractions("i.codea IN (" + marks(codes.size()) + ") OR i.codeb IN (" + marks(codes.size()) + ")",
				args, codes, null, name);
	}

	private ArrayList<DrugInteractionItem> readInteractions(String where, ArrayList<String> args, final ArrayList<String> codes,
			final LinkedHashMap<String, Drug> drugs, final String singleName) {
		final ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
		read("SELECT i.codea, d1.generic, d1.class, i.codeb, d2.generic, d2.class, i.severity, i.code FROM interactions i"
				+ " JOIN drugs d1 ON d1.code=i.codea JOIN drugs d2 ON d2.code=i.codeb WHERE " + where, args, c -> {
			String[] a = {c.getString(0), c.getString(1), c.getString(2)};
			String[] b = {c.getString(3), c.getString(4), c.getString(5)};
			String nameA, nameB;
			// For a single drug, the two sides are swapped when the drug sits in codeb. A is then
			// always the shown drug, and B is the other drug under its generic name.
			if (singleName != null) {
				if (!codes.contains(a[0])) {
					String[] t = a;
					a = b;
					b = t;
				}
				nameA = singleName;
				nameB = b[1];
			} else {
				// For a selection, each side shows the chosen name that holds its code, such as a
				// brand name the user picked, rather than the generic name.
				nameA = chosenName(drugs, a);
				nameB = chosenName(drugs, b);
			}
			// The item receives both drugs' names, generics and classes, then the severity and the
			// monograph code.
			items.add(new DrugInteractionItem(nameA, nameB, a[1], b[1], a[2], b[2], c.getString(6), c.getInt(7)));
		});
		return items;
	}

	/** The name of the chosen drug holding the code (code, generic, class), else the generic name. */
	private static String chosenName(LinkedHashMap<String, Drug> drugs, String[] drug) {
		for (Drug d : drugs.values()) {
			// Codes arrive as strings from the cursor and are parsed to match Drug.getDrugs'
			// Integer keys. The first chosen drug holding the code wins.
			if (d.getDrugs().containsKey(Integer.valueOf(drug[0])))
				return d.getName();
		}
		return drug[1];
	}

	/**
	 * @param codes the codes of the chosen drugs
	 * @param single true for every effect of the drugs (one drug chosen, or one drug shown alone);
	 * false for the effects that two or more of the drugs share
	 */
	public ArrayList<EffectItem> getAdditiveEffects(ArrayList<String> codes, final boolean single) {
		final LinkedHashMap<Integer, EffectItem> effects = new LinkedHashMap<Integer, EffectItem>();
		// Ordering by effect id, then by generic name, gathers each effect's drugs in one run and
		// lists them by generic name.
		read("SELECT e.id, e.single, e.effect, d.code, d.generic FROM drugeffects de JOIN effects e ON e.id=de.effectid"
				+ " JOIN drugs d ON d.code=de.code WHERE de.code IN (" + marks(codes.size()) + ") ORDER BY e.id, d.generic",
				codes, c -> {
			// The first row of an effect creates the item with its first drug, and later rows with
			// the same id add their drugs to it.
			EffectItem e = effects.get(c.getInt(0));
			if (e == null) {
				e = new EffectItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4));
				e.setIsSingleEffect(single);
				effects.put(e.getId(), e);
			} else {
				e.addDrug(c.getInt(3), c.getString(4));
			}
		});
		ArrayList<EffectItem> items = new ArrayList<EffectItem>();
		for (EffectItem e : effects.values()) {
			// Without single, an effect held by only one drug code is dropped. For example, if
			// codes 5 and 9 both have effect 3, it is kept, but effect 4 of code 5 alone is not.
			// Codes are counted, not names, so two codes of one chosen name are enough.
			if (single || e.getDrugs().size() > 1)
				items.add(e);
		}
		return items;
	}

	/**
	 * @return an item of severity N for each chosen drug that is in none of the interactions,
	 * duplicates and effects found
	 */
	public static ArrayList<DrugInteractionItem> getNoInteractions(Activity activity, ArrayList<DrugInteractionItem> interactions,
			ArrayList<DuplicateDrugsItem> duplicates, ArrayList<EffectItem> effects) {
		// For a selection, interaction rows carry the chosen names set by chosenName, so they
		// compare directly with the selected names below.
		HashSet<String> found = new HashSet<String>();
		for (DrugInteractionItem i : interactions) {
			found.add(i.getDrugNameA());
			found.add(i.getDrugNameB());
		}
		for (DuplicateDrugsItem d : duplicates)
			found.addAll(d.getNames());
		ArrayList<DrugInteractionItem> none = new ArrayList<DrugInteractionItem>();
		// The selection is read in the order chosen, so the result follows that order.
		for (Drug drug : DIFSelectedDB.getInstance(activity).getSelectedDrugItems(activity, false).values()) {
			boolean hasEffect = false;
			for (EffectItem e : effects) {
				// A drug counts as having an effect when any of its codes appears among any
				// effect's drugs.
				for (Integer code : drug.getDrugs().keySet())
					hasEffect |= e.getDrugs().containsKey(code);
			}
			if (!hasEffect && !found.contains(drug.getName()))
				none.add(new DrugInteractionItem(drug.getName(), "", "", "", "", "", "N", 0));
		}
		return none;
	}
}
