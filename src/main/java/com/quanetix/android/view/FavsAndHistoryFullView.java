/*
 * Sets up the favorites-and-history view in its full-layout form. The parent is built with a fixed
 * gradient background. After each parent initialization, the top-button rows of both panels are
 * emptied and the favorites row is hidden.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.HashMap;

public class FavsAndHistoryFullView extends FavsAndHistoryView {
	
	private UBActivity activity;

	public FavsAndHistoryFullView(UBActivity activity, RelativeLayout fullRL, 
			HashMap<CallbackType, Handler> handlers, FavsAndHistoryView.ViewAllClickType viewType) {
		
		super(activity, fullRL, handlers, R.drawable.bg_white_to_gray_gradient, -1, -1, viewType, false);
	}

	/**
	 * Passes false for tabModeChange, so refreshFragments is not called.
	 */
	public void initialize(UBActivity activity, ViewAllClickType viewType) {
		
		initialize(activity, viewType, false);
	}
	
	@Override
	public void initialize(UBActivity activity, ViewAllClickType viewType, boolean tabModeChange) {
		
		// Runs before the button rows are cleared, so these changes apply on top of whatever the
		// parent set up.
		super.initialize(activity, viewType, tabModeChange);
		
		this.activity = activity;

		// Hide the favorites top buttons, clear the history top buttons:
		RelativeLayout topButtonsRL = favsRL.findViewById(R.id.top_buttons_rl);
		topButtonsRL.removeAllViews();
		topButtonsRL.setVisibility(RelativeLayout.GONE);
		
		topButtonsRL = historyRL.findViewById(R.id.top_buttons_rl);
		topButtonsRL.removeAllViews();
		// The history row stays in the layout, empty and left-aligned, while the favorites row is
		// removed from layout with GONE.
		topButtonsRL.setGravity(Gravity.LEFT);

		if (tabModeChange)
			refreshFragments();

	}

}
