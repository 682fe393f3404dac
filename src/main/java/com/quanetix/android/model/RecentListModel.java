/*
 * Keeps a back/forward history on top of RecordListModel, using the inherited curSelectedItem as
 * the mark on the current record. addRecord puts a record at the end and makes it current.
 * moveBack and moveForward step the mark by one within 0 to getCount()-1 and return null at either
 * end.
 */
package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;

/**
 * The records a topic screen has shown, oldest first, with the current one marked; back and
 * forward move the mark.
 */
public class RecentListModel extends RecordListModel {

	public RecentListModel(Activity a) {
		super(a);
	}

	/** Adds r at the end as the current record; a record already in the list moves there. */
	@Override
	public boolean addRecord(Record r) {
		if (r == null) {
			return false;
		}
		remove(r);
		boolean added = super.addRecord(r);
		// The mark goes to the last position even when the add reports false.
		curSelectedItem = getCount() - 1;
		return added;
	}

	public boolean canGoBack() {
		return curSelectedItem > 0;
	}

	public boolean canGoForward() {
		return curSelectedItem < getCount() - 1;
	}

	/** @return the record before the current one, now current, or null at the first */
	public Record moveBack() {
		if (!canGoBack()) {
			return null;
		}
		curSelectedItem--;
		return (Record) getItem(curSelectedItem);
	}

	/** @return the record after the current one, now current, or null at the last */
	public Record moveForward() {
		if (!canGoForward()) {
			return null;
		}
		curSelectedItem++;
		return (Record) getItem(curSelectedItem);
	}

	public int getCurPosition() {
		return curSelectedItem;
	}

	public void setPosition(int position) {
		curSelectedItem = position;
	}
}
