/*
 * Supplies the shared database side of a savable MEDLINE item: subclasses give the key, params,
 * title and form page, and this class turns them into the row to insert and the where clause that
 * deletes it.
 */
package com.quanetix.android.medline;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcelable;

import com.quanetix.android.record.Savable;

/**
 * Base of the MEDLINE items that can be saved as favorites or history: citations and searches.
 * Rows are keyed by getKeyString(); the params column holds getParamsString(), from which the item
 * is rebuilt (new Citation(params, time) or new SearchData(params, time, formPage, title)).
 */
public abstract class MedlineDBSavable implements Savable, Parcelable {
	public final static int MEDLINE_CATCODE = 364;

	// the time the item was saved; a new item counts as saved now
	protected long date = System.currentTimeMillis();

	public abstract String getParamsString();
	public abstract String getDisplayString();
	public abstract String getViewKey();
	public abstract int getFormPage();

	public void setTime(long time) {
		date = time;
	}

	public long getSaveDate() {
		return date;
	}

	@Override
	public String getRemoveWhereClause() {
		// Deleting matches the same key_string that getAddContentValues writes, so an item is
		// removed by the key it was saved under.
		return "key_string = ?";
	}

	@Override
	public String[] getRemoveWhereArgs() {
		return new String[] { getKeyString() };
	}

	@Override
	public ContentValues getAddContentValues(Context context, boolean createNewRequired) {
		ContentValues cv = new ContentValues();
		cv.put("key_string", getKeyString());
		cv.put("time", date);
		// a citation is filed under its PMID, a search under code 0
		cv.put("code", (this instanceof Citation) ? ((Citation) this).getPMIDInt() : 0);
		cv.put("toc", 0);
		// The form page is stored as text, e.g. "1" for page 1.
		cv.put("page", String.valueOf(getFormPage()));
		cv.put("title", getDisplayString());
		cv.put("catcode", MEDLINE_CATCODE);
		cv.put("type", getSavableType().name());
		cv.put("params", getParamsString());
		return cv;
	}
}
