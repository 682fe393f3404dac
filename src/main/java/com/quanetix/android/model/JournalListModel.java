/*
 * Lists a journal category's journals under a banner row, drawing the row at curSelectedJournal
 * with a selected gradient and white text. The journals are loaded once in the constructor. Row 0
 * is the banner and row n shows journal n - 1, so the count is one more than the number of
 * journals.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.record.Journal;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class JournalListModel extends ListModel {

	private Activity activity;
	private JournalCategory category;
	private Vector<Journal> journals = new Vector<Journal>();
	/**
	 * List position of the highlighted row, not a journal index; -1 highlights nothing.
	 */
	private int curSelectedJournal = -1;
	
	public JournalListModel(Activity activity, JournalCategory category) {
		this.activity = activity;
		this.category = category;
		
		category.getJournals(activity, journals);
	}
	
	public int getCount() {
		return journals.size() + 1;
	}

	public Object getItem(int position) {
		// Valid only for positions 1 and up; getView draws row 0 without calling it.
		return journals.get(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout listItemRelativeLayout = getRelativeLayout(
				activity, convertView, R.layout.index_node_list_item_rl);

		LinearLayout listItemLinearLayout = (LinearLayout)listItemRelativeLayout.findViewById(R.id.list_item_ll);
		LinearLayout bannerLinearLayout = (LinearLayout)listItemRelativeLayout.findViewById(R.id.banner_ll);

		// Each branch sets both sections' visibility because a recycled row may still hold the
		// other state.
		if(position == 0) {
			// set background image.
			listItemLinearLayout.setVisibility(View.GONE);
			bannerLinearLayout.setVisibility(View.VISIBLE);
			setJournalsBanner(listItemRelativeLayout);
		}
		else {

			Journal journal = (Journal)getItem(position);

			listItemLinearLayout.setVisibility(View.VISIBLE);
			bannerLinearLayout.setVisibility(View.GONE);

			// Background and text color are set on every call, so recycled rows drop a previous
			// highlight.
			listItemLinearLayout.setBackgroundResource(position == curSelectedJournal
					? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
			TextView tView = (TextView)listItemLinearLayout.findViewById(R.id.index_list_item_tv);
			tView.setTextColor(position == curSelectedJournal ? Color.WHITE : Color.BLACK);
			tView.setText(journal.getTitle(activity));
			ImageView iView = (ImageView)listItemLinearLayout.findViewById(R.id.index_list_item_iv);
			iView.setImageResource(R.drawable.index_file);

		}	

		return listItemRelativeLayout;
	}

	/**
	 * Same rules as the index banner: tablet mode shows the tab frame, phone landscape hides both
	 * frames, portrait shows the phone frame, and only non-single-channel apps load the banner1242
	 * image.
	 */
	private void setJournalsBanner(ViewGroup parent) {
		FrameLayout bannerPortPhoneFl = 
				(FrameLayout)parent.findViewById(R.id.banner_phone_port_fl);
		FrameLayout bannerTabFl = 
				(FrameLayout)parent.findViewById(R.id.banner_tab_fl);

		ImageView bannerImageView = null;

		boolean isSingleChannel = UBActivity.isSingleChannel(activity);
		if(UBActivity.getTabMode()) {
			if(bannerPortPhoneFl != null) {	
				bannerPortPhoneFl.setVisibility(View.GONE);			
			}

			if(bannerTabFl != null) {	
				bannerTabFl.setVisibility(View.VISIBLE);
				
				if(!isSingleChannel) {
					bannerImageView = (ImageView)bannerTabFl.findViewById(R.id.tab_iv);
				}
			}

		}
		else {
			if(bannerTabFl != null) {	
				bannerTabFl.setVisibility(View.GONE);			
			}

			if(UBActivity.isLandscape(activity)) {
				if(bannerPortPhoneFl != null) {	
					bannerPortPhoneFl.setVisibility(View.GONE);			
				}
			}
			else {
				if(bannerPortPhoneFl != null) {	
					bannerPortPhoneFl.setVisibility(View.VISIBLE); 
				
					if(!isSingleChannel) {
						bannerImageView = (ImageView)bannerPortPhoneFl.findViewById(R.id.phone_port_iv);
					}
				}
			}
		}

		if(bannerImageView != null) { 

			byte[] imageData = category.getPropertyBytes(activity, "banner1242");
			if(imageData != null) {
				bannerImageView.setImageDrawable(new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(imageData)));
			}

		}
	}
	
	/**
	 * Takes a list position, that is the journal index plus one; the new highlight appears when
	 * rows are next drawn.
	 */
	public void setCurSelectedJournal(int position) {
		curSelectedJournal = position;
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Row 0 is the banner and is not selectable.
		return position > 0;
	}		
}
