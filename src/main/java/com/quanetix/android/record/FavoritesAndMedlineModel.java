/*
 * Keeps one shared adapter over the favorites cached by FavoritesDB. getInstance creates it on
 * first use; on later calls it compares the change counter it loaded against FavoritesDB's and
 * reloads with the last filter when they differ. refreshFromDB records the filter, refreshes
 * FavoritesDB's cached list and tag map, copies the matching items into a new list and notifies
 * the views. getItemView is static and takes either kind of item, so it builds rows without an
 * instance.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.savables.FavoritesFilterListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapter of the favorites (FavMedRecord items, newest first) shown by the favorites
 * pages of FavsAndHistoryView and FavoritesFragment, optionally filtered to citations, searches
 * or one tag. One instance is shared; it reloads when FavoritesDB has changed.
 */
public class FavoritesAndMedlineModel extends BaseAdapter {
	private static FavoritesAndMedlineModel instance;

	private Context context;
	private ArrayList<FavMedRecord> items = new ArrayList<FavMedRecord>();
	private FavoritesFilterListAdapter.FilterType filterType = null;
	private String filterTag = null;
	/**
	 * The change counter seen at the last reload; it is -1 until the first one.
	 */
	private int loadedChanges = -1;

	private FavoritesAndMedlineModel(Context context) {
		this.context = context;
		refreshFromDB(null, null);
	}

	public static FavoritesAndMedlineModel getInstance(Activity a) {
		if (instance == null) {
			instance = new FavoritesAndMedlineModel(a.getApplicationContext());
		} else if (instance.loadedChanges != FavoritesDB.getInstance(a).getChanges()) {
			instance.refreshFromDB(instance.filterType, instance.filterTag);
		}
		return instance;
	}

	/**
	 * Reloads the favorites: those tagged tag when it is given, else those of the filter type, else
	 * all of them.
	 */
	public void refreshFromDB(FavoritesFilterListAdapter.FilterType filterType, String tag) {
		this.filterType = filterType;
		this.filterTag = tag;
		FavoritesDB fdb = FavoritesDB.getInstance(context);
		// The counter is read before the refresh, so a change made during the reload still
		// triggers the next one.
		loadedChanges = fdb.getChanges();
		fdb.refresh();
		ArrayList<FavMedRecord> list = new ArrayList<FavMedRecord>();
		// A tag takes precedence and filterType is then ignored; an unknown tag gives an empty
		// list.
		if (tag != null) {
			List<FavMedRecord> tagged = fdb.getTagRecords().get(tag);
			if (tagged != null) {
				list.addAll(tagged);
			}
		} else {
			for (FavMedRecord fmr : fdb.getList()) {
				// Null means no filter; any filter type other than the two below matches nothing.
				if (filterType == null
						|| (filterType == FavoritesFilterListAdapter.FilterType.citations_only && fmr.getSavableType() == SavableContract.SavableType.citation)
						|| (filterType == FavoritesFilterListAdapter.FilterType.searches_only && fmr.getSavableType() == SavableContract.SavableType.search)) {
					list.add(fmr);
				}
			}
		}
		// Replaces the list rather than changing the old one, then tells the views.
		items = list;
		notifyDataSetChanged();
	}

	public ArrayList<String> getAllTags() {
		return FavoritesDB.getInstance(context).getAllTags();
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
		FavMedRecord fmr = items.get(position);
		// Assumes the parent's context is an Activity, which supplies the inflater.
		return getItemView((Activity) parent.getContext(), convertView, parent, fmr.getRecord(), fmr.getMedlineSavable());
	}

	/**
	 * A list row for a record (its category icon and title) or a MEDLINE item (its icon, title and
	 * kind).
	 */
	static View getItemView(Activity a, View convertView, ViewGroup parent, Record r, MedlineDBSavable m) {
		// A recycled row is reused as it is, so every varying part is reset below, including the
		// subtext's visibility.
		View v = convertView != null ? convertView : a.getLayoutInflater().inflate(R.layout.favorite_list_item_rl, parent, false);
		v.findViewById(R.id.section_header_rl).setVisibility(View.GONE);
		ImageView iv = (ImageView) v.findViewById(R.id.record_list_item_iv);
		TextView title = (TextView) v.findViewById(R.id.record_list_item_tv);
		TextView subtext = (TextView) v.findViewById(R.id.record_subtext);
		if (r != null) {
			CatImageCache.getCatImageCache().getCatIcon(a, r.getCategory(a), iv, false);
			title.setText(r.getTitle(a));
			subtext.setVisibility(View.GONE);
		} else {
			boolean search = m.getSavableType() == SavableContract.SavableType.search;
			iv.setImageResource(search ? R.drawable.medl_favs_search_icon : R.drawable.medl_favs_citation_icon);
			title.setText(m.getDisplayString());
			subtext.setText(search ? R.string.medl_search_subtext : R.string.medl_citation_subtext);
			subtext.setVisibility(View.VISIBLE);
		}
		return v;
	}
}
