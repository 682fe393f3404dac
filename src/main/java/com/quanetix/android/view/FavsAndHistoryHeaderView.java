/*
 * Builds the header strip for favorites, history and notes, in one of two modes chosen by
 * miniView. In full mode it inflates a ViewPager with a PagerTabStrip, backed by
 * SavablesFragmentPagerAdapter, and opens on the page for the requested view type. In mini mode it
 * wires three clickable tabs and draws a marker drawable under the selected one, animated by the
 * MoveMarker runnable. The switch methods recolor the tabs and retarget the marker (mini only),
 * send an arg1 code to switchHandler when present, and update the selection flags. onDraw asks
 * MoveMarker for the position on each frame and keeps invalidating while the animation runs.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.SavablesFragmentPagerAdapter;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

public class FavsAndHistoryHeaderView extends RelativeLayout {
	
	@SuppressWarnings({"unused"})
	private static final String TAG = FavsAndHistoryHeaderView.class.getSimpleName();
	
	private Activity activity;
	/**
	 * Marker centers as percentages of viewW. They are 15 and 85 when a notes resource exists
	 * (three tabs) and 25 and 75 otherwise; NOTES_MARKER stays at 50.
	 */
	private int FAVORITES_MARKER;
	private int HISTORY_MARKER;
	private final int NOTES_MARKER = 50;

	/**
	 * Together these encode the selected tab: favorites when showingFavs is set, notes when
	 * showingNotes is set, history when both are false.
	 */
	private boolean showingFavs = true;
	private boolean showingNotes = false;
	private Handler switchHandler;
	private HashMap<FavsAndHistoryView.CallbackType,Handler> handlers;
	
	private TextView favsTV, historyTV, notesTV;
	private ImageView favsIV, historyIV, notesIV;

	/**
	 * Both stay 0 in this class, so marker positions depend only on viewW and markerW.
	 */
	private int markerLeftX = 0;
	private int markerRightX = 0;
	private int markerY;
	private int viewW = -1;
	private int viewH = -1;

	private Handler moveMarkerHandler;
	private Drawable markerD;
	private int markerH;
	private int markerW;
	private MoveMarker mmRunnable = null;
	/**
	 * Last position drawn by onDraw; each switch starts its animation from here, so the marker
	 * moves from where it is shown.
	 */
	private int markerX;
	private SavablesFragmentPagerAdapter savablesFragmentPagerAdapter = null;
	private boolean miniView = false;

	/**
	 * Sets only the marker percentages. With miniView false and switchHandler null, onDraw draws
	 * nothing and the switch methods only update the flags.
	 */
	public FavsAndHistoryHeaderView(Context context) {
		super(context);
		FAVORITES_MARKER = UBActivity.hasNotesResource(context) ? 15 : 25;
		HISTORY_MARKER = UBActivity.hasNotesResource(context) ? 85 : 75;
	}
	
	public FavsAndHistoryHeaderView(HashMap<FavsAndHistoryView.CallbackType,Handler> handlers, 
				UBActivity activity, LayoutInflater inflater, 
				Handler switchHandler, Handler exitHandler, 
				int bgR, FavsAndHistoryView.ViewAllClickType viewType,
				boolean miniView) {
		super(activity);
		FAVORITES_MARKER = UBActivity.hasNotesResource(activity) ? 15 : 25;
		HISTORY_MARKER = UBActivity.hasNotesResource(activity) ? 85 : 75;

		// ViewGroups skip onDraw by default; without this call the marker would never be painted.
		setWillNotDraw(false);
		this.switchHandler = switchHandler;
		this.handlers = handlers;
		this.activity = activity;
		this.miniView = miniView;

		ViewGroup vg = (ViewGroup)inflater.inflate(miniView ? R.layout.favs_history_header_rl_tab 
				: R.layout.favs_history_header_ll, null);
		vg.setBackgroundResource(bgR);
		addView(vg,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Full mode sets up the pager and returns, leaving the tab views, marker fields and
		// MoveMarker null; that is why the switch methods and onDraw check miniView first.
		if (!miniView) {
			savablesFragmentPagerAdapter = new SavablesFragmentPagerAdapter(activity.getSupportFragmentManager(), activity);

			ViewPager vp = findViewById(R.id.pager);
			
			PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
			ViewPager.LayoutParams lp = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
			// Marks the strip as a decoration of the ViewPager, so it stays fixed instead of being
			// laid out as a page.
			lp.isDecor = true;			
			
			vp.setAdapter(savablesFragmentPagerAdapter);
			vp.setCurrentItem(getInitPosition(viewType));
			
			return;
		}
		
		// =============================   MINI VIEW ================================ //
		
		// Favorites:
		LinearLayout ll = (LinearLayout) vg.findViewById(R.id.favs_header_ll); 
		favsIV = ll.findViewById(R.id.favs_iv);
		favsTV = ll.findViewById(R.id.favs_tv);
		favsTV.setText(PropsLoader.getCreatorId(activity).equals(PropsLoader.FAM_DRUG_CID) ? R.string.favorites_cqfd 
				: R.string.favorites_default);

		ll.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					if (!showingFavs) switchToFavs();
				}
			}
		);
		
		// History:
		ll = (LinearLayout) vg.findViewById(R.id.history_header_ll);
		historyIV = ll.findViewById(R.id.history_iv);		
		historyTV = ll.findViewById(R.id.history_tv);

		ll.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// Since history is the state with both flags false, this switches only when
					// favorites or notes is showing.
					if (showingFavs || showingNotes) switchToRecents();
				}
			}
		);

		// Notes:
		ll = (LinearLayout) vg.findViewById(R.id.notes_header_ll);
		notesIV = ll.findViewById(R.id.notes_iv);
		notesTV = ll.findViewById(R.id.notes_tv);

		ll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!showingNotes) switchToNotes();
			}
		});

		// The hidden notes tab is already accounted for by the 25/75 marker percentages chosen in
		// the constructor.
		if (!UBActivity.hasNotesResource(activity)) {
			ll.setVisibility(View.GONE);
		}						
		
		moveMarkerHandler = new Handler();

		markerD = activity.getResources().getDrawable(R.drawable.favs_history_marker);
		markerW = markerD.getIntrinsicWidth();
		markerH = markerD.getIntrinsicHeight();
		
		int w = FavsAndHistoryView.getViewWidth(activity) - markerLeftX - markerRightX;
		viewW = UBActivity.getTabMode()? w : UBActivity.getDisplayMetrics(activity).widthPixels;
		
		// Example: with viewW 1000, FAVORITES_MARKER 25 and markerW 40, this gives 0 + 250 - 20 =
		// 230, centering the marker at 25%.
		markerX = getFavsMarkerX();
		// The runnable is not running yet, so getMarkerX returns destX and the marker is drawn
		// still under favorites.
		mmRunnable = new MoveMarker(markerX);
		
        // Initialize colors:
		favsIV.setImageResource(R.drawable.favs_highlighted);
		favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
		
		historyIV.setImageResource(R.drawable.history_normal);
		historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		
		notesIV.setImageResource(R.drawable.notes_normal);
		notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);

	}

	private int getFavsMarkerX() { 
		// Multiplying before dividing by 100 keeps integer precision; subtracting half the width
		// centers the drawable on that percentage.
		return markerLeftX + (viewW * FAVORITES_MARKER / 100) - (markerW / 2); 
	}

	private int getNotesMarkerX() { 
		return markerLeftX + (viewW * NOTES_MARKER / 100) - (markerW / 2); 
	}

	private int getHistoryMarkerX() { 
		return markerLeftX + (viewW * HISTORY_MARKER / 100) - (markerW / 2); 
	}

	public void switchToFavs() {
		
		if (miniView) {
			// If an animation is already running, the post below does not restart its clock,
			// because run acts only when not running. init just retargets it, and the time already
			// elapsed still counts.
			moveMarkerHandler.removeCallbacks(mmRunnable);
			// markerX is the position last drawn, so the animation starts where the marker is.
			mmRunnable.init(markerX, getFavsMarkerX());
			moveMarkerHandler.post(mmRunnable);

			favsIV.setImageResource(R.drawable.favs_highlighted);
			favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);

			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);

			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);

		}
	
		// The message is sent in both modes; a null switchHandler just skips notifying.
		if (switchHandler != null) {
			Message m = new Message();
			m.arg1 = FavsAndHistoryView.SWITCH_TO_FAVS;
			switchHandler.sendMessage(m);
		}
		
		showingNotes = false;
		showingFavs = true;

	}

	public void switchToRecents() {
		
		if (miniView) {
			moveMarkerHandler.removeCallbacks(mmRunnable);
			mmRunnable.init(markerX, getHistoryMarkerX());
			moveMarkerHandler.post(mmRunnable);

			favsIV.setImageResource(R.drawable.favs_normal);
			favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);

			historyIV.setImageResource(R.drawable.history_highlighted);
			historyTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);

			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		}
		
		if (switchHandler != null) {
			Message m = new Message();
			m.arg1 = FavsAndHistoryView.SWITCH_TO_HISTORY;
			switchHandler.sendMessage(m);
		}
		
		showingNotes = false;
		showingFavs = false;

	}

	public void switchToNotes() {
		
		if (miniView) {
			moveMarkerHandler.removeCallbacks(mmRunnable);
			mmRunnable.init(markerX, getNotesMarkerX());
			moveMarkerHandler.post(mmRunnable);

			favsIV.setImageResource(R.drawable.favs_normal);
			favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);

			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);

			notesIV.setImageResource(R.drawable.notes_highlighted);
			notesTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
		}
		
		if (switchHandler != null) {
			Message m = new Message();
			m.arg1 = FavsAndHistoryView.SWITCH_TO_NOTES;
			switchHandler.sendMessage(m);
		}
		
		showingFavs = false;
		showingNotes = true;

	}

	/**
	 * In mini mode this retargets the marker from its last drawn position without posting the
	 * runnable. Because the runnable is not running, getMarkerX returns the new destX at once, so
	 * the marker jumps.
	 */
	public void onConfigChanged(int screenWidth) {
		
		viewW = screenWidth; 
		
		if (miniView) {

			mmRunnable.init(markerX, showingFavs ? getFavsMarkerX()
					: showingNotes ? getNotesMarkerX() : getHistoryMarkerX());
		}
		
		invalidate();
	}

	/**
	 * In tab mode favorites is page 0, notes is page 1, and history is page 2, or page 1 without
	 * notes. Outside tab mode there is no favorites case. Example: outside tab mode, with notes
	 * present, history opens page 1.
	 */
	private int getInitPosition(FavsAndHistoryView.ViewAllClickType viewType) {
		
		if (UBActivity.getTabMode()) {
			switch (viewType) {
				case favorites: return 0;
				case notes:     return 1;
				case history:   return UBActivity.hasNotesResource(activity) ? 2 : 1;	
			}
		}
		else {
			switch (viewType) {
				case notes:     return 0;
				case history:   return UBActivity.hasNotesResource(activity) ? 1 : 0;	
			}
		}
		
		return 0;
	}
	
	/**
	 * Only full mode has an adapter; in mini mode this does nothing.
	 */
	public void refresh() {
		
		if (savablesFragmentPagerAdapter != null)
			savablesFragmentPagerAdapter.refresh();
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Full mode and the Context-only constructor leave nothing to draw.
		if (!miniView || markerD == null) return;
		// The marker sits flush with the bottom edge of the header.
		markerY = getHeight() - markerH;
		markerX = mmRunnable.getMarkerX();
		markerD.setBounds(markerX, markerY, markerX + markerW, markerY + markerH);
		markerD.draw(canvas);
		// Keeps requesting frames until getMarkerX reaches the end of the animation; getMarkerX
		// itself clears running.
		if (mmRunnable.getIsRunning()) invalidate();
	}
	
	/**
	 * Moves the marker linearly from startX to destX over DURATION_MS. The clock starts when the
	 * runnable is posted and run executes.
	 */
	private class MoveMarker implements Runnable {
		
		private long startTime;
		private boolean running = false;
		static final long DURATION_MS = 300;
		private int destX, startX;
		
		MoveMarker(int destX) {
			this.destX = destX;
		}
		
		void init(int startX, int destX) {
			this.destX = destX;
			this.startX = startX;
		}
		
        boolean getIsRunning() {
        	return running;
        }
		public void run() {
			if (!running) {
				// The clock starts here rather than in init, and only for an animation that is not
				// already running.
				startTime = System.currentTimeMillis();
				running = true;
				invalidate();
			}
		}
		int getMarkerX() {

			if (!running) return destX;
			
			// Get position based on where we are in the 300ms:
			long elapsed = System.currentTimeMillis() - startTime;
			
			if (elapsed >= DURATION_MS) {
				running = false;
				return destX;
			}
			
			// Example: startX 230, destX 730 and elapsed 150 give 230 + 150*500/300 = 480. The
			// product is computed in long, and a leftward move has a negative difference that
			// truncates toward zero.
			return startX + (int)(elapsed * (destX - startX) / DURATION_MS);
		}
		
	}

}
