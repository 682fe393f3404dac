/*
 * Looks up selected text across category indexes and lets the user open a hit. The constructor
 * collects the top-level index tabs of each SQL-style category into indices. search asks every
 * index for an entry, drops sub-indexes and repeats, fills glimpse_tv and glimpse_lv, and on a tap
 * builds the Record and sends it to the navigation handler. After unregister empties indices,
 * search lists nothing.
 */
package com.quanetix.android.glimpse;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.index.SQLiteIndex;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Glimpse: a quick look-up of text selected in a record in the top-level indexes of the
 * categories (SQLiteIndex.glimpse, which retries with the Stemmer). The hits are listed in the
 * glimpse_ll layout; a tap sends the navigation handler the entry's Record in msg.obj, with
 * GLIMPSE_LINK set in the bundle.
 */
public class GlimpseSearcher {

	private Activity activity;
	private Handler navigationHandler;
	/**
	 * Passed to SQLiteIndex.getTabs in the constructor to be filled, and read by search; isOK
	 * reports whether it holds anything.
	 */
	private Vector<Index> indices = new Vector<Index>();

	/**
	 * @param categories the categories to search; null searches every installed category
	 */
	public GlimpseSearcher(Activity activity, ArrayList<ContentCategory> categories, Handler navigationHandler) {
		this.activity = activity;
		this.navigationHandler = navigationHandler;

		if (categories == null) {
			categories = new ArrayList<ContentCategory>();
			CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
			ContentCategory cat;
			// Walks category positions from 0 until getCategoryByIndex returns null.
			for (int i = 0; (cat = cdb.getCategoryByIndex(i)) != null; i++)
				categories.add(cat);
		}
		for (ContentCategory cat : categories) {
			// Categories that are not SQL-style contribute no index and are skipped.
			if (cat.getIsSQLStyle(activity))
				SQLiteIndex.getTabs(cat.getSQLStyleDBPath(activity), cat.getCatCode(), new Vector<IndexNode>(), indices);
		}
	}

	/**
	 * @return false when there is no index to search in
	 */
	public boolean isOK() {
		return !indices.isEmpty();
	}

	/**
	 * Lets go of the indexes; the searcher finds nothing after this.
	 */
	public void unregister() {
		indices.clear();
	}

	/**
	 * Looks the text up in every index and lists the hits in glimpseLL.
	 */
	public void search(LinearLayout glimpseLL, String text) {
		// Declared final because the click listener reads it after search has returned.
		final ArrayList<IndexEntry> hits = new ArrayList<IndexEntry>();
		ArrayList<String> names = new ArrayList<String>();
		// Keys are the category code and URL joined by ':', such as "5:a.html". HashSet.add
		// returns false for a repeat, which drops it.
		HashSet<String> found = new HashSet<String>();
		final CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);

		for (Index index : indices) {
			// An index with no match gives null, and the condition below skips it.
			IndexEntry ie = index.glimpse(text);
			// sub-indexes are lists, not topics; one topic listed under several tabs shows once
			if (ie != null && !ie.isSubindex() && found.add(ie.getCatCode() + ":" + ie.getUrl())) {
				hits.add(ie);
				// The label is the entry name followed by its category name in parentheses. names
				// and hits grow together, so a list position indexes hits directly.
				names.add(ie.getName() + " (" + cdb.getCatName(ie.getCatCode()) + ")");
			}
		}

		TextView tv = (TextView) glimpseLL.findViewById(R.id.glimpse_tv);
		// With no hits the header shows glimpse_none formatted with the text; otherwise it shows
		// the text itself.
		tv.setText(hits.isEmpty() ? activity.getString(R.string.glimpse_none, text) : text);

		ListView lv = (ListView) glimpseLL.findViewById(R.id.glimpse_lv);
		// Each search sets a new adapter and listener, replacing those from the previous search.
		lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IndexEntry ie = hits.get(position);
				ContentCategory category = cdb.getCategory(activity, ie.getCatCode());
				Bundle b = new Bundle();
				b.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
				// The Record goes in obj and the GLIMPSE_LINK flag in the data bundle of the same
				// Message.
				Message m = new Message();
				m.obj = Record.createRecord(activity, ie.getUrl(), category, ie.getName());
				m.setData(b);
				navigationHandler.sendMessage(m);
			}
		});
	}
}
