/*
 * Ties one category's code to a searchable index, when that category has one. The constructor
 * looks the category up in the categories database. Only SQL-style content categories get an
 * SQLiteIndex over their database file, and search and getIndex rely on that index. addToResultSet
 * is a static helper that merges entries across categories without duplicates.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.SQLiteIndex;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One category as the index search sees it: the entries of its index whose text matches.
 */
public class CategorySearchItem {

	private static final int MAX_RESULTS = 100;

	private int catCode;
	private Index index = null;

	/**
	 * @param creatorId the app's creator id (only file-based categories used it; they have no
	 * searchable index)
	 */
	public CategorySearchItem(Context context, String catName, int catCode, String creatorId) {
		this.catCode = catCode;
		ContentCategory category = CategoriesDB.getCategoriesDB(context).getCategory(context, catCode);
		// A missing category or a non-SQL one leaves index null. isSeachable then reports false,
		// and callers must check it before calling search.
		if (category != null && category.getIsSQLStyle(context)) {
			index = new SQLiteIndex(category.getSQLStyleDBPath(context), catCode);
		}
	}

	public boolean isSeachable() {
		return index != null;
	}

	public int getCatCode() {
		return catCode;
	}

	public Index getIndex() {
		return index;
	}

	/**
	 * Adds the matching entries to results as three lists: text starting with the search text,
	 * a word starting with it, and containing it. A one-shot search looks for an exact match
	 * first; when it finds one, results holds just that entry and -1 is returned.
	 * @return the number of entries found, or -1 for an exact match
	 */
	public int search(Context context, ArrayList<ArrayList<IndexEntry>> results, String text, boolean oneShot) {
		// MAX_RESULTS is passed to the index as its limit. Entries go into the lists the caller
		// passed in, which are not cleared first.
		int found = index.findEntries(context, results, text, MAX_RESULTS, oneShot);
		// without an exact match the (empty) exact list is dropped, so callers always get the
		// three lists of partial matches
		if (oneShot && found != -1 && results.size() > 3) {
			results.remove(0);
		}
		return found;
	}

	/**
	 * Adds entry to list unless seen (when not null) already holds an entry with the same text
	 * and id.
	 * @return true if the entry was added
	 */
	public static boolean addToResultSet(ArrayList<IndexEntry> list, IndexEntry entry, HashSet<String> seen) {
		// Duplicates are keyed on text and id together. For example, "Aspirin" with id 12 gives
		// "Aspirin^12", and a second entry with that key is rejected. With a null seen set, every
		// entry is added.
		if (seen != null && !seen.add(entry.getName() + "^" + entry.getId())) {
			return false;
		}
		list.add(entry);
		return true;
	}
}
