/*
 * Gives list adapters one helper for row recycling: getRelativeLayout reuses the view the ListView
 * hands back when it is a RelativeLayout, and otherwise inflates layoutId with no parent.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

/**
 * Base of the list adapters whose rows are RelativeLayouts.
 */
public abstract class ListModel extends BaseAdapter {

	/**
	 * @return convertView when it is a row to reuse, else a new row inflated from layoutId
	 */
	public RelativeLayout getRelativeLayout(Activity activity, View convertView, int layoutId) {
		if (convertView instanceof RelativeLayout) {
			return (RelativeLayout) convertView;
		}
		return (RelativeLayout) activity.getLayoutInflater().inflate(layoutId, null);
	}
}
