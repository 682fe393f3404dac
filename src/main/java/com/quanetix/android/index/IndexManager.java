/*
 * Loads the tabs of one category's index through SQLiteIndex into a vector of nodes and a vector
 * of indices, and serves them by position. Because read replaces any earlier contents, one manager
 * can be reused for another category.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.util.Vector;

/**
 * The tabs of one category's index: a node (name, and the record it opens if any) and the index
 * of its entries for each tab.
 */
public class IndexManager {
	private Vector<IndexNode> nodes = new Vector<IndexNode>();
	private Vector<Index> indices = new Vector<Index>();

	public IndexManager() {
	}

	/**
	 * Reads the tabs of the named category; an interactions category's tabs are its drugs.
	 * @param creatorId the app's creator id (file-based categories had no tabs to read)
	 */
	public void read(Context context, String catName, boolean interactions, String creatorId) {
		// Clearing first means that a missing category, a category that is not SQL-style, or one
		// without a path leaves the manager empty rather than holding the previous tabs.
		nodes.clear();
		indices.clear();
		ContentCategory category = CategoriesDB.getCategoriesDB(context).getCategory(context, catName);
		String path = category == null ? null : category.getSQLStyleDBPath(context);
		// A non-null path implies a non-null category, so category is never dereferenced when it
		// is null.
		if (path != null && category.getIsSQLStyle(context)) {
			if (interactions) {
				SQLiteIndex.getInteractionTabs(path, category.getCatCode(), nodes, indices);
			} else {
				SQLiteIndex.getTabs(path, category.getCatCode(), nodes, indices);
			}
		}
	}

	public int getNumberOfTabs() { return nodes.size(); }

	public int getSize() { return indices.size(); }

	/**
	 * Vector.get throws for an out-of-range i, so callers must stay below getNumberOfTabs() or
	 * getSize().
	 */
	public IndexNode getIndexNode(int i) { return nodes.get(i); }

	public Index getIndex(int i) { return indices.get(i); }
}
