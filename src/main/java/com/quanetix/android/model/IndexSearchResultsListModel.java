/*
 * Backs a list of index search results that setResults replaces wholesale. Each entry is drawn
 * with navigation arrows, a category icon and its parent name, and the first case-insensitive
 * occurrence of the search text in its title is highlighted.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.ResourceBundle;

import java.util.ArrayList;

public class IndexSearchResultsListModel extends ListModel {
	
	private Activity activity;
	private CategoriesDB catsDB;
	/**
	 * Owned list; setResults clears and refills it rather than keeping the caller's list.
	 */
	private ArrayList<IndexEntry> results;
	private String searchText = null;
	
	public IndexSearchResultsListModel(Activity activity) { 
		results = new ArrayList<IndexEntry>(); 
		this.activity = activity;
		catsDB = CategoriesDB.getCategoriesDB(activity);
	}

	public int getCount() { return results.size(); }
	
	public Object getItem(int position) {
		 // Out-of-range positions log and return null instead of throwing.
		 if(position >= results.size())  { 
			 Log.e("ub","SearchResultsListModel.getItem out of bounds, results.size: "+results.size()+" position: "+position); 
			 return null; 
		}
		
		return results.get(position);
	}

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		
		IndexEntry entry = (IndexEntry)getItem(position);
		RelativeLayout searchResultRL = getRelativeLayout(activity, convertView, R.layout.search_result_list_item_rl);
		
		ImageView arrowIV = (ImageView)searchResultRL.findViewById(R.id.record_list_item_iv_arrow);
		ImageView backArrowIV = (ImageView)searchResultRL.findViewById(R.id.record_list_item_iv_back_arrow);
		ImageView recordIconIV = (ImageView)searchResultRL.findViewById(R.id.record_list_item_iv);
		
		long id = entry.getId();
		
		//TODO: absorb if-else hierarchy into one of these objects
		if(id == -1) {
			// An entry with id -1 shows only the back arrow; subindexes show the forward arrow and
			// the icon; other entries show just the icon.
			backArrowIV.setVisibility(View.VISIBLE);
			arrowIV.setVisibility(View.GONE);
			recordIconIV.setVisibility(View.GONE);
		}
		else if(entry.isSubindex()) {
			backArrowIV.setVisibility(View.GONE);
			arrowIV.setVisibility(View.VISIBLE);
			recordIconIV.setVisibility(View.VISIBLE);
		}
		else {
			backArrowIV.setVisibility(View.GONE);
			arrowIV.setVisibility(View.GONE);
			recordIconIV.setVisibility(View.VISIBLE);
		}
		
		TextView titleTV = (TextView)searchResultRL.findViewById(R.id.title_tv);
		
		TextView parentNameTV = (TextView)searchResultRL.findViewById(R.id.parent_name_tv);

		boolean imageSet = false;

		// The bundle image named by the entry is tried first; if it is absent or cannot be set,
		// the category icon cache supplies the icon for the entry's category.
		if(entry.hasImageName()) {
			ResourceBundle iconResBundle = ResourceBundle.getResourceBundle(activity, 0);
			ContentImage image = iconResBundle.createImage(activity, "cat", entry.getCatCode() + "", entry.getImageName(), null);
			if(image != null && image.setImageView(recordIconIV))
				imageSet = true;
		}
		if(imageSet == false) {
			CatImageCache.getCatImageCache().getCatIcon(activity, catsDB.getCategory(activity,entry.getCatCode()), recordIconIV, false);
		}

		// If the search term is found, highlight it inside the result string.
		int startIndex = -1;
		String resultText = entry.getName();
		boolean wasHighlighted = false;
		
		if(searchText != null) {
			// Example: title "Aspirin Dose" and search "dose" match at index 8, so characters 8 to
			// 11 (end 12, exclusive) get the yellow background. Only the first match is marked.
			startIndex = resultText.toLowerCase().indexOf(searchText.toLowerCase());
			if(startIndex >= 0) {
				
				Spannable sp = Spannable.Factory.getInstance().newSpannable(resultText);
				sp.setSpan(new BackgroundColorSpan(Color.YELLOW), startIndex, startIndex + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleTV.setText(sp, TextView.BufferType.SPANNABLE);
				wasHighlighted = true;
			}
		}
		// Without search text or a match the title is set as plain text, which also replaces any
		// span left on a recycled view.
		if(!wasHighlighted)
			titleTV.setText(resultText);
		
		Log.i("jjj","position: " + position + ", " + resultText);
		
		String breadCrumbString = entry.getParentName();
		// The parent-name line is hidden when the entry has no parent name.
		if(breadCrumbString != null) {
			parentNameTV.setVisibility(View.VISIBLE);
			parentNameTV.setText(breadCrumbString);
		}
		else parentNameTV.setVisibility(View.GONE);
		
		return searchResultRL;
	}

	public void setResults(ArrayList<IndexEntry> results, String searchText) {
		this.results.clear();
		this.results.addAll(results);
		// Empty search text is stored as null so getView skips highlighting rather than marking an
		// empty span at index 0.
		this.searchText = (searchText != null && searchText.length() == 0 ? null
				: searchText);
	}
}
