/*
 * Adapts one list of a category's index for a ListView with a fast scroller. The constructor reads
 * the category's lists through an IndexManager, and setIndexNode, enterSubIndex and exitSubIndex
 * then switch which Index is shown. Each switch re-reads the jump labels into the shared sections
 * list, clears the highlighted row and notifies the view, so the SectionIndexer methods always
 * answer for the list now shown. Rows are built in getView from the IndexEntry at each position.
 * Until a list is chosen, index is null and the adapter reports zero rows.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * List adapter over the entries of one index list of a category: a tab's list, or a sub-index
 * entered from it. Its sections are the list's jump labels (the letters of an alphabetical list),
 * shown by the list's fast scroller.
 */
public class IndexListModel extends ListModel implements SectionIndexer {

	private Activity activity;
	private ContentCategory category;
	/**
	 * Read once in the constructor; setIndexNode picks lists from it by position.
	 */
	private IndexManager indexManager = new IndexManager();
	// the list shown; null until a tab is chosen
	private Index index = null;
	/**
	 * Position of the highlighted row, or -1 for none; reset to -1 on every change of list,
	 * because a position in the old list means nothing in the new one.
	 */
	private int curSelectedItem = -1;
	/**
	 * Filled in place by readSections, one IndexSection per label with the row where it starts;
	 * getSectionForPosition's scan assumes they come in ascending position order.
	 */
	private ArrayList<IndexSection> sections = new ArrayList<IndexSection>();

	public IndexListModel(Activity activity, ContentCategory category) {
		this(activity, category, false);
	}

	/**
	 * @param interactions the category is an interactions category, whose tabs are its drugs;
	 * the list then starts at the first tab
	 */
	public IndexListModel(Activity activity, ContentCategory category, boolean interactions) {
		this.activity = activity;
		this.category = category;
		// Reads the lists for this creator; for a non-interactions category index stays null, and
		// the list is empty until setIndexNode is called.
		indexManager.read(activity, category.getName(), interactions, PropsLoader.getCreatorId(activity));
		// The size check avoids asking for tab 0 when the manager read no lists.
		if (interactions && indexManager.getSize() > 0) {
			setIndexNode(0);
		}
	}

	public ContentCategory getCategory() {
		return category;
	}

	/** Shows the list of the tab at the given position. */
	public void setIndexNode(int position) {
		// Order matters: index is replaced before readSections, which reads the labels of the
		// current index, and notifyDataSetChanged comes last so the view re-queries count, rows
		// and sections together.
		index = indexManager.getIndex(position);
		readSections();
		curSelectedItem = -1;
		notifyDataSetChanged();
	}

	public void enterSubIndex(IndexEntry ie) {
		// index must not be null here; exitSubIndex later walks back through index.getParent().
		index = index.getSubIndex(ie, ie.getPage());
		readSections();
		curSelectedItem = -1;
		notifyDataSetChanged();
	}

	public void exitSubIndex() {
		// At the top level there is no parent, and the call does nothing, not even a redraw.
		if (index.hasParent()) {
			index = index.getParent();
			readSections();
			curSelectedItem = -1;
			notifyDataSetChanged();
		}
	}

	/** @return the entry of the record with the given code, from anywhere in the index */
	public IndexEntry getIEFromCode(int code) {
		// Always searches tab 0's list, not the one shown, so the manager must have read at least
		// one list.
		return indexManager.getIndex(0).getEntryFromCode(code);
	}

	public boolean isAlphabetical() {
		return index != null && index.isAlphabetical();
	}

	/** @return the position of the first entry starting with s, or -1 */
	public int findEntry(String s) {
		return index == null ? -1 : index.findEntry(s);
	}

	public void setCurSelectedItem(int position) {
		curSelectedItem = position;
	}

	/** Drops the entries read so far, so that the list is read again. */
	public void reset() {
		if (index != null) {
			index.clearCache();
		}
		notifyDataSetChanged();
	}

	private void readSections() {
		// Passes the shared sections list to be filled for the current index; a new helper is made
		// on each call.
		new SectionsDBOpenHelper(activity, null).setSections(activity, sections, 0, 0, 0, index);
	}

	public Object[] getSections() {
		String[] labels = new String[sections.size()];
		for (int i = 0; i < labels.length; i++) {
			// A fresh array is built on each call in section order, so its indices match those
			// getPositionForSection takes.
			labels[i] = sections.get(i).name;
		}
		return labels;
	}

	public int getPositionForSection(int section) {
		// A section past the end is clamped to the last one, and with no sections every jump goes
		// to row 0; e.g. with sections at rows 0, 12 and 30, section 5 gives 30.
		return sections.isEmpty() ? 0 : sections.get(Math.min(section, sections.size() - 1)).position;
	}

	public int getSectionForPosition(int position) {
		int section = 0;
		// Keeps the last section starting at or before position; e.g. with starts 0, 12 and 30,
		// position 20 stops at the 30 and returns 1. No sections, or a position before the first
		// start, give 0.
		for (int i = 0; i < sections.size() && sections.get(i).position <= position; i++) {
			section = i;
		}
		return section;
	}

	public int getCount() {
		return index == null ? 0 : index.getSize();
	}

	public Object getItem(int position) {
		// index must not be null; getView casts the result to IndexEntry.
		return index.getItem(activity, category, position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old state, so every part that varies is set again below: the
		// banner and in-app action parts are hidden and the list part shown each time.
		RelativeLayout row = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);
		row.findViewById(R.id.banner_ll).setVisibility(View.GONE);
		row.findViewById(R.id.in_app_action_item_rl).setVisibility(View.GONE);
		LinearLayout ll = (LinearLayout) row.findViewById(R.id.list_item_ll);
		ll.setVisibility(View.VISIBLE);
		// Set on every call, since a recycled row would otherwise keep the previous row's
		// background.
		ll.setBackgroundResource(position == curSelectedItem ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);

		IndexEntry ie = (IndexEntry) getItem(position);
		TextView tv = (TextView) ll.findViewById(R.id.index_list_item_tv);
		tv.setText(ie.getName());
		tv.setTextColor(position == curSelectedItem ? Color.WHITE : Color.BLACK);

		// the entry's own image from the category's table dt, else a sub-index or record icon
		ImageView iv = (ImageView) ll.findViewById(R.id.index_list_item_iv);
		// An image is looked up only when the entry names one, under the entry's catcode as a
		// string.
		ContentImage image = ie.hasImageName() ? ResourceBundle.getResourceBundle(activity, 0).createImage(
				activity, "cat", ie.getCatCode() + "", ie.getImageName(), null) : null;
		// Falls back to the built-in icon both when there is no image and when setImageView
		// reports it could not set it.
		if (image == null || !image.setImageView(iv)) {
			iv.setImageResource(ie.isSubindex() ? R.drawable.index_expand : R.drawable.index_file);
		}
		return row;
	}
}
