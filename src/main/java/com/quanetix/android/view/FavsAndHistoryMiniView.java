/*
 * Adapts the favorites, notes and history panel to the compact layout and adds a right-aligned
 * "view all" text button to the top bar of each page that has entries. After the base class fills
 * in the empty-state text and adapters, each page's bar is emptied and rebuilt only if that page's
 * count is above zero. Pressing the button hands the page's ViewAllClickType to the caller's
 * view_all handler. The three lists also get a one-pixel opaque grey divider, and the notes list
 * gets an empty view.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.HistoryDB;

import java.util.HashMap;

public class FavsAndHistoryMiniView extends FavsAndHistoryView {

	/**
	 * Always uses the mini layout and starts on favorites. The footer drawable is passed as the
	 * background for each page's top-button bar, headerBGID goes to the header view, and bodyBGID
	 * goes to each page's list area.
	 */
	public FavsAndHistoryMiniView(UBActivity activity, RelativeLayout mainRL, HashMap<CallbackType, Handler> handlers) {

		super(activity, mainRL, handlers, R.drawable.bg_favs_history_header,
				R.drawable.bg_favs_history_body, R.drawable.bg_favs_history_footer, 
				ViewAllClickType.favorites, true);
	}

	/**
	 * Passes noRefresh false, so the base class takes its full branch and builds new adapters
	 * instead of reloading the existing ones.
	 */
	public void initialize(UBActivity activity, ViewAllClickType startOn) {

		initialize(activity, startOn, false);
	}

	@Override
	public void initialize(UBActivity activity, ViewAllClickType startOn, boolean noRefresh) {

		super.initialize(activity, startOn, noRefresh);
		
		// This entry must be in the map: each button's callback sends through it, so a missing
		// entry throws at click time rather than here.
		Handler viewAllClickHandler = handlers.get(CallbackType.view_all);

		RelativeLayout favsTopButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
		// initialize can run many times on the same pages, so the bar is cleared first. Without
		// this, each call would add another button, and a page that has since become empty would
		// keep its old button.
		favsTopButtonsRL.removeAllViews();
		
		// favorites
		if (FavoritesAndMedlineModel.getInstance(activity).getCount() > 0) {
			
			favsTopButtonsRL.setGravity(Gravity.RIGHT);
			
			TextView viewAllTV = (TextView) activity.getLayoutInflater().inflate(
					R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(NORMAL_COLOR);
			viewAllTV.setPadding(10, 10, 10, 10);
			viewAllTV.setTextSize(18);
			viewAllTV.setText(R.string.view_all);
			
			RelativeLayout.LayoutParams favTvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			favTvParams.rightMargin = 10;
			favsTopButtonsRL.addView(viewAllTV, favTvParams);
			
			// The click listener and the touch listener both post an empty message here. This
			// callback turns it into a new message whose obj is the page's ViewAllClickType and
			// sends that to the shared view_all handler.
			final Handler clickHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					
					Message switchMessage = new Message();
					FavsAndHistoryView.ViewAllClickType type = FavsAndHistoryView.ViewAllClickType.favorites;
					switchMessage.obj = type;
					viewAllClickHandler.sendMessage(switchMessage);
					return false;
				}
			});
			
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					clickHandler.sendEmptyMessage(0);
				}
			});

			// The shared listener highlights the text while the button is pressed and also posts
			// to clickHandler on release.
			viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
		}
		
		ListView favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
		favsLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		favsLV.setDividerHeight(1);

		// history
		
		RelativeLayout historyTopButtonsRL = (RelativeLayout) historyRL.findViewById(R.id.top_buttons_rl);
		historyTopButtonsRL.removeAllViews();
		
		// Opens a fresh HistoryDB only to count its entries; the button appears only when that
		// count is above zero.
		if (new HistoryDB(activity).size() > 0) {
						
			historyTopButtonsRL.setGravity(Gravity.RIGHT);
			
			TextView viewAllTV = (TextView) activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(NORMAL_COLOR);
			viewAllTV.setPadding(10, 10, 10, 10);
			viewAllTV.setTextSize(18);
			viewAllTV.setText(R.string.view_all);
			
			RelativeLayout.LayoutParams clearTvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			clearTvParams.rightMargin = 10;
			historyTopButtonsRL.addView(viewAllTV, clearTvParams);

			final Handler clickHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					
					Message switchMessage = new Message();
					FavsAndHistoryView.ViewAllClickType type = FavsAndHistoryView.ViewAllClickType.history;
					switchMessage.obj = type;
					viewAllClickHandler.sendMessage(switchMessage);
					return false;
				}
			});
			
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					clickHandler.sendEmptyMessage(0);
				}
			});

			viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
		}
		
		ListView recentsLV = (ListView) historyRL.findViewById(R.id.records_lv);
		recentsLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		recentsLV.setDividerHeight(1);

		// notes

		RelativeLayout notesTopButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		notesTopButtonsRL.removeAllViews();
		
		// notesDBLM is the notes adapter the base class builds in initialize. The null check keeps
		// the notes button off when no adapter exists.
		if (notesDBLM != null && notesDBLM.getCount() > 0) {
						
			notesTopButtonsRL.setGravity(Gravity.RIGHT);
			
			TextView viewAllTV = (TextView) activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(NORMAL_COLOR);
			viewAllTV.setPadding(10, 10, 10, 10);
			viewAllTV.setTextSize(18);
			viewAllTV.setText(R.string.view_all);
			
			RelativeLayout.LayoutParams clearTvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			clearTvParams.rightMargin = 10;
			notesTopButtonsRL.addView(viewAllTV, clearTvParams);

			final Handler clickHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					
					Message switchMessage = new Message();
					FavsAndHistoryView.ViewAllClickType type = FavsAndHistoryView.ViewAllClickType.notes;
					switchMessage.obj = type;
					viewAllClickHandler.sendMessage(switchMessage);
					return false;
				}
			});
			
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					clickHandler.sendEmptyMessage(0);
				}
			});

			viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
		}
		
		ListView notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
		// The list shows no_notes_content_ll in place of rows whenever the notes adapter reports
		// no items.
		notesLV.setEmptyView(notesRL.findViewById(R.id.no_notes_content_ll));
		notesLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		notesLV.setDividerHeight(1);
	}
}
