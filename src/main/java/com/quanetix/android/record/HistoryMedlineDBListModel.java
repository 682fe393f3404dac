/*
 * Adapts a HistoryDB to a list view. refreshFromDB reloads every savable, newest first, and
 * notifies the view. getView draws each item through FavoritesAndMedlineModel.getItemView and
 * tints the selected row.
 */
package com.quanetix.android.record;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlineDBSavable;

import java.util.ArrayList;

/**
 * The list adapter of the history, newest first. Its items are Records and MEDLINE items
 * (MedlineDBSavable), as getItem returns them.
 */
public class HistoryMedlineDBListModel extends BaseAdapter {
	private static final int SELECTED_COLOR = Color.argb(255, 187, 222, 251);

	private UBActivity activity;
	private HistoryDB db;
	private ArrayList<Savable> items = new ArrayList<Savable>();
	/**
	 * -1 highlights no row. setCurSelectedItem only stores the index, so the tint changes when
	 * views are next bound.
	 */
	private int curSelectedItem = -1;

	public HistoryMedlineDBListModel(UBActivity activity, HistoryDB db) {
		this.activity = activity;
		this.db = db;
		refreshFromDB();
	}

	public void refreshFromDB() {
		items = db.getAllSavables(activity);
		notifyDataSetChanged();
	}

	public void setCurSelectedItem(int index) {
		curSelectedItem = index;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Savable s = items.get(position);
		// A Record passes itself in the first slot and null in the second, and a MedlineDBSavable
		// the reverse; a savable of neither kind passes two nulls.
		View v = FavoritesAndMedlineModel.getItemView(activity, convertView, parent,
				s instanceof Record ? (Record) s : null, s instanceof MedlineDBSavable ? (MedlineDBSavable) s : null);
		// Set on every call, because convertView may be a recycled row that still has the
		// highlight.
		v.setBackgroundColor(position == curSelectedItem ? SELECTED_COLOR : Color.TRANSPARENT);
		return v;
	}
}
