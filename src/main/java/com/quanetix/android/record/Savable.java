/*
 * Defines what a store needs from an item to add or remove it: a key, a where clause with its
 * arguments, the row to insert, and the item's kind and type code.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;

/**
 * An item that can be kept in a RecordDB (favorites or history): a record, a citation or a search.
 */
public interface Savable {
	/** Unique key of the item in its store and in the tag table, e.g. "FTD-9001-1001". */
	String getKeyString();

	/** The where clause with '?' placeholders that selects this item's row. */
	String getRemoveWhereClause();

	/**
	 * Values for the '?' placeholders of getRemoveWhereClause, in the same order.
	 */
	String[] getRemoveWhereArgs();

	/** The row to store, or null when the item cannot be saved. */
	ContentValues getAddContentValues(Context context, boolean createNewRequired);

	SavableContract.SavableType getSavableType();

	SavableContract.SavableTypeCode getSavableTypeCode();
}
