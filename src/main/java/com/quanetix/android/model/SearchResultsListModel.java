/*
 * Shows search results in a list, each row built from one SearchResult: a category icon, its title
 * and its snippet. setResults replaces the held results, and getCount, getItem and getView read
 * from that same list. The category for each icon is looked up through the CategoriesDB fetched
 * once in the constructor.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;

public class SearchResultsListModel extends ListModel {
	private String searchText = null;
	private ArrayList<SearchResult> results = new ArrayList<SearchResult>();
	private Activity activity;
	private CategoriesDB catsDB;
	
	public SearchResultsListModel(Activity a) {
		activity = a;
		catsDB = CategoriesDB.getCategoriesDB(a);
	}
	
	public int getCount() {
		return results.size();
	}

	/**
	 * A position at or past the end is logged and gives null instead of throwing.
	 */
	public Object getItem(int position) {
		if (position >= results.size()) {
			Log.e("ub","SearchResultsListModel.getItem out of bounds, results.size: " + results.size() + " position: " + position);
			return null;
		}
		return results.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResult sr = (SearchResult)getItem(position);
		RelativeLayout rl = null;
		ImageView backArrowIV;
		ImageView arrowIV;
		ImageView iv;
		TextView titleTV; // contains the title
		TextView pnTV; // contains the snippet
		
		rl = getRelativeLayout(activity, convertView, R.layout.search_result_list_item_rl );

		arrowIV = (ImageView)rl.findViewById(R.id.record_list_item_iv_arrow);
		backArrowIV = (ImageView)rl.findViewById(R.id.record_list_item_iv_back_arrow);
		iv = (ImageView)rl.findViewById(R.id.record_list_item_iv);

		// Both arrows are hidden and the icon shown on every row, because getRelativeLayout can
		// hand back a reused row whose visibility was set elsewhere.
		arrowIV.setVisibility(View.GONE);
		backArrowIV.setVisibility(View.GONE);
		iv.setVisibility(View.VISIBLE);
		titleTV = (TextView)rl.findViewById(R.id.title_tv);
		pnTV = (TextView)rl.findViewById(R.id.parent_name_tv);
		
		CatImageCache cic = CatImageCache.getCatImageCache();
		// The icon comes from the result's category code, resolved to a category through catsDB
		// and drawn by the shared CatImageCache.
		cic.getCatIcon(activity, catsDB.getCategory(activity, sr.getCatCode()), iv, false);
		
		titleTV.setText( sr.getTitle() );
		pnTV.setVisibility(View.VISIBLE);
		pnTV.setText( sr.getSnippet() );			
		
		return rl;
	}
	
	public void setResults(ArrayList<SearchResult> results) {
		this.results.clear();
		// The elements are copied into this model's own list, so later changes to the caller's
		// list do not change what is shown.
		this.results.addAll(results);
		
		searchText = (searchText != null && searchText.length() == 0)?null:searchText;
	}
}
