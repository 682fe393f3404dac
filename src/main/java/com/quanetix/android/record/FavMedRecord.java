/*
 * Wraps either a Record or a MedlineDBSavable behind one interface for favorites and history
 * lists; every accessor checks record first and falls back to the MEDLINE item. Identity comes
 * from the savable's key string, so equals and hashCode agree and instances can key HashMaps such
 * as FavoritesDB's tag maps. Sorting uses compareTo for titles and compareDateTo for time.
 * getTime, getTitle and getSavableType need one of the two to be set.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;

/**
 * A favorite or history item: either a Record or a MEDLINE item (citation or search). One with
 * neither stands for "all favorites". Two are equal when their savables have the same key. The
 * natural order is by title, ignoring case.
 */
public class FavMedRecord implements Comparable<FavMedRecord> {
	private Context context;
	private Record record = null;
	private MedlineDBSavable medlineSavable = null;
	/**
	 * Created on the first getCategory call for a MEDLINE item and reused after that.
	 */
	private Category medlineCategory = null;

	public FavMedRecord(Context context, Record record) {
		this.context = context;
		this.record = record;
	}

	public FavMedRecord(Context context, MedlineDBSavable medlineSavable) {
		this.context = context;
		this.medlineSavable = medlineSavable;
	}

	public Record getRecord() {
		return record;
	}

	public MedlineDBSavable getMedlineSavable() {
		return medlineSavable;
	}

	public Savable getSavable() {
		return record != null ? record : medlineSavable;
	}

	/**
	 * Sets the anchor the item opens at, e.g. "note-12"; a search has none.
	 */
	public void setAnchor(String anchor) {
		if (record != null) {
			record.setAnchor(anchor);
		} else if (medlineSavable instanceof Citation) {
			((Citation) medlineSavable).setAnchor(anchor);
		}
	}

	public SavableContract.SavableType getSavableType() {
		return getSavable().getSavableType();
	}

	/**
	 * The new results of a saved search's feed; 0 for the others.
	 */
	public int getUpdatedCount() {
		if (medlineSavable != null && medlineSavable.getSavableType() == SavableContract.SavableType.search) {
			// The count is looked up by the search's params string.
			return ForuProfile.getInstance(context).getCountByDescription(medlineSavable.getParamsString());
		}
		return 0;
	}

	public long getTime() {
		return record != null ? record.getTime() : medlineSavable.getSaveDate();
	}

	/**
	 * Newest first.
	 */
	public int compareDateTo(FavMedRecord other) {
		long t = getTime();
		long o = other.getTime();
		// Compares rather than subtracting, so no long difference has to be narrowed to int; e.g.
		// times 200 and 100 give -1, which puts 200 first.
		return t > o ? -1 : (t < o ? 1 : 0);
	}

	public int compareTo(FavMedRecord other) {
		// Can return 0 for items that equals treats as different, since this compares titles and
		// equals compares keys.
		return getTitle().compareToIgnoreCase(other.getTitle());
	}

	/**
	 * The record's category; MEDLINE items belong to the MEDLINE category.
	 */
	public Category getCategory(Context c) {
		if (record != null) {
			return record.getCategory(c);
		}
		if (medlineCategory == null) {
			medlineCategory = new MedlineCategory(c);
		}
		return medlineCategory;
	}

	public String getTitle() {
		return record != null ? record.getTitle(context) : medlineSavable.getDisplayString();
	}

	private String getKey() {
		Savable s = getSavable();
		// An item with no savable gets the empty key, so all such items are equal to one another.
		return s == null ? "" : s.getKeyString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FavMedRecord && getKey().equals(((FavMedRecord) o).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		return getKey() + " " + getTitle();
	}
}
