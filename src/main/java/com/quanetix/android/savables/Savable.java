/*
 * Lets the pager treat its favorites, notes and recent pages alike, reloading each one through
 * initialize and calling save on it.
 */
package com.quanetix.android.savables;

import com.quanetix.android.view.FavsAndHistoryView;

/**
 * A page of the favorites/notes/recent pager: it (re)loads its list on initialize.
 */
public interface Savable {
	/**
	 * Loads the page's list; with force true an already built list is reloaded from its store.
	 */
	void initialize(FavsAndHistoryView.ViewAllClickType viewAllClickType, boolean force);

	void save();
}
