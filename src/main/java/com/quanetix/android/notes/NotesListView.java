/*
 * Wraps a GridView in a LinearLayout so the notes of a record can be shown in one column or two.
 * The constructor fills the layout with the grid, attaches the adapter and sets the columns once.
 * Orientation is read only inside setColumns, so it must be called again when the orientation
 * changes.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * The notes of one record in a grid of large rows (NotesActivity): one column, two in landscape.
 */
public class NotesListView extends LinearLayout {
	private Activity activity;
	private GridView gv;

	/**
	 * host is the activity whose orientation sets the columns.
	 */
	public NotesListView(Activity activity, Activity host, NotesListAdapter adapter) {
		super(activity);
		this.activity = host;
		gv = new GridView(activity);
		gv.setAdapter(adapter);
		addView(gv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setColumns();
	}

	/**
	 * Sets the number of columns for the current orientation and redraws the rows.
	 */
	public void setColumns() {
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		gv.setNumColumns(landscape ? 2 : 1);
		// invalidateViews rebuilds the visible rows for the new column count.
		gv.invalidateViews();
	}
}
