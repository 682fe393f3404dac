package com.quanetix.android.medline;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Touch listener for a RecyclerView that swipes an item's foreground view aside to reveal its background view.
 *
 */
public class SwipeableRecyclerMultiViewTouchListener implements RecyclerView.OnItemTouchListener {
	// Fixed properties
	private RecyclerView mRecyclerView;
	private SwipeListener mSwipeListener;
	private long ANIMATION_FAST = 100;
	private long ANIMATION_WAIT = 2200;
	/**
	 * Values below 2 mean the width is not yet known, so the next touch retries reading it.
	 */
	private int mViewWidth = 1; // replaced by the RecyclerView width on the first touch event
	private Map<Object,Boolean> opened = new HashMap<>();
	/**
	 * Default reveal width; replaced by the background view's width once a swipe starts.
	 */
	private float swipeW = 360;
	private Map<View,View> mFgView = new HashMap<>();
	private Map<View,View> mBgView = new HashMap<>();
	private int mFgID;
	private int mBgID;

	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	// Transient properties
	private float mDownX;
	private float mDownY;
	private View mDownView;
	private boolean mPaused;
	private VelocityTracker mVelocityTracker;
	private int mSwipingSlop;
	private float mFinalDelta;
    private boolean mSwiping=false;

	/**
	 * The callback interface used by {@link SwipeableRecyclerMultiViewTouchListener} to inform its client
	 * about a successful dismissal of one or more list item positions.
	 */
	public interface SwipeListener {
		void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions);
		boolean canSwipe(int position);
	}

	/**
	 *
	 * @param recyclerView The recyclerview whose items you want to make swipeable
	 * @param swipeListener The callback to trigger when the user has indicated that she would like to
	 *                      dismiss one or more list items.
	 */
	public SwipeableRecyclerMultiViewTouchListener(Context c,RecyclerView recyclerView, int fgID, int bgID, SwipeListener swipeListener) {
		mFgID = fgID;
		mBgID = bgID;
		ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Minimum fling velocity is scaled up by 16, so only much faster flings would count.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mRecyclerView = recyclerView;
		mSwipeListener = swipeListener;
		// Disables swiping while the list is dragged and snaps every open row shut on any scroll,
		// since recycled rows would otherwise keep a stale offset.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView view, int scrollState) {
				setEnabled(scrollState != RecyclerView.SCROLL_STATE_DRAGGING);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int i, int i1) {
				closeAll();
			}
		});
	}

	/**
	 * Animates every tracked foreground back to 0 and clears all per-row state, including the
	 * velocity tracker.
	 */
	private void closeAll(){
		for(Map.Entry<View, View> toClose : mFgView.entrySet()){
			toClose.getValue().animate()
					.translationX(0)
					.setDuration(ANIMATION_FAST)
					.setListener(null);

		}
		opened = new HashMap<>();
		mFgView = new HashMap<>();
		mBgView = new HashMap<>();
		if(mVelocityTracker!=null)mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownX = 0;
		mDownY = 0;
		mDownView = null;
	}



	/**
	 * Enables or disables (pauses or resumes) watching for swipe gestures.
	 * @param enabled Whether or not to watch for gestures.
	 */
	public void setEnabled(boolean enabled) {
		mPaused = !enabled;
	}


	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		return handleTouchEvent(e);
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		handleTouchEvent(e);
	}

	private boolean handleTouchEvent(MotionEvent event){
        // The RecyclerView may report width 0 before layout, hence the lazy read here.
        if(mViewWidth<2) {
        	mViewWidth = mRecyclerView.getWidth();
        }
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:{
				Log.i("SWIPE", "DOWN");
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				// Down coordinates are stored even while paused so a later move measures from this
				// touch.
				if (mPaused) {
					return false;
				}
				/**Identify selected view*/
				Rect mRect = new Rect(); //prepare empty Rect object for later use
				int mItemCount = mRecyclerView.getChildCount(); // number of child views currently laid out (visible rows only)
				int[] listViewCoords = new int[2]; //for storing recyclerview ABSOLUTE coordinates ON SCREEN -- required to compare coordinates properly
				mRecyclerView.getLocationOnScreen(listViewCoords); // index 0 receives X, index 1 receives Y
				// Raw coordinates are screen-based while hit rects are parent-based, so both must
				// share the RecyclerView origin.
				int xx = (int) event.getRawX() - listViewCoords[0]; //convert raw screen X to a coordinate relative to the recyclerview
				int yy = (int) event.getRawY() - listViewCoords[1]; //convert raw screen Y to a coordinate relative to the recyclerview
				for (int i = 0;i < mItemCount; i++) { //iterate over the visible child views
					View listItem = mRecyclerView.getChildAt(i); // get desired list item view
					listItem.getHitRect(mRect); //get view Rect coordinates and store them in our prepared Rect object
					if (mRect.contains(xx, yy)) { // if view Rect coordinates contain pressed coordinate, this view is the one that we want
						mDownView = listItem; //set our DOWN view
						break; // stop iterating
					}
				} //end for
				// A new tracker starts only for a hit row that is not already open, or when no
				// tracker exists; touching an open row keeps its tracker so it can be dragged
				// closed.
				if ((opened.get(mDownView)==null || !opened.get(mDownView)
						|| mVelocityTracker==null)
						&& mDownView!=null
						){
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
					mFgView.put(mDownView,mDownView.findViewById(mFgID));



				}

				// Never intercepts on down, so taps still reach the row.
				return false;
			}
			case MotionEvent.ACTION_CANCEL: {
				Log.i("SWIPE", "CANCEL");
				if (mVelocityTracker == null) {
					break;
				}
				// A cancel that never became a swipe leaves the row's state as it was.
				if(mDownView!=null && mSwiping){
					if(mFgView.get(mDownView)!=null) {
						mFgView.get(mDownView).animate()
								.translationX(0)
								.setDuration(ANIMATION_FAST)
								.setListener(null);
					}
					opened.put(mDownView,false);
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mDownX = 0;
					mDownY = 0;
					mBgView.put(mDownView, null);
					mDownView = null;

				}
				mSwiping = false;
				break;
			} //end case ACTION CANCEL
			case MotionEvent.ACTION_UP: {
				Log.i("SWIPE", "UP");
				if (mVelocityTracker == null) {

					break;
				}
				// Only horizontal distance decides the outcome; the computed velocity is not used.
				mFinalDelta = event.getRawX() - mDownX;
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				// With the default width 360, a left drag beyond 90 pixels keeps the row open.
				if (mFinalDelta < -swipeW/4) { //more than a quarter of the swipe width, leave swiped
					if (mFgView.get(mDownView) != null) {
						mFgView.get(mDownView).animate()
								.translationX(-swipeW)
								.setDuration(ANIMATION_FAST)
								.setListener(null);
					}
					// The tracker is kept so the next down on this open row can continue the same
					// gesture.
					opened.put(mDownView, true);
				} else {
					if (mFgView.get(mDownView) != null) {
						mFgView.get(mDownView).animate()
								.translationX(0)
								.setDuration(ANIMATION_FAST)
								.setListener(null);
					}
					opened.put(mDownView,false);
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mDownX = 0;
					mDownY = 0;
					mBgView.put(mDownView, null);
					mDownView = null;
				}
				mSwiping = false;
				break;
			} //end case ACTION UP
			case MotionEvent.ACTION_MOVE: {
				Log.i("SWIPE", "MOVE");
				Log.i("SWIPE", "mVelocityTracker"+mVelocityTracker);
				Log.i("SWIPE", "mPaused"+mPaused);
				if (mVelocityTracker == null || mPaused) {
					break;
				}
				mVelocityTracker.addMovement(event);
				float deltaX = event.getRawX() - mDownX;
				float deltaY = event.getRawY() - mDownY;
				// Swiping starts once horizontal travel passes touch slop, vertical travel is
				// under half of it, and the client allows the row to swipe.
				if (!mSwiping
						&& (Math.abs(deltaX) > mSlop)
						&& Math.abs(deltaY) < Math.abs(deltaX) / 2 // if the swipe direction is OK
						&& mSwipeListener.canSwipe(mRecyclerView.getChildPosition(mDownView))) {
					mSwiping = true;
					// Storing the signed slop removes the dead zone from the drag so the row does
					// not jump by the slop.
					mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);

				}
				Log.i("SWIPE", "SWIPING: "+mSwiping);
				if(mSwiping){
					// The background is looked up once per row and its width becomes the reveal
					// distance.
					if(mBgView.get(mDownView)==null){
						mBgView.put(mDownView,mDownView.findViewById(mBgID));
						swipeW=mDownView.findViewById(mBgID).getWidth();
						if(mBgView.get(mDownView)!=null)mBgView.get(mDownView).setVisibility(View.VISIBLE);
					}

					float front=0;
					// An open row starts from -swipeW, so dragging right closes it.
					if( (opened.get(mDownView)!=null) && opened.get(mDownView)){
						front=-swipeW;
					}

					float swipe = ((front+deltaX)-mSwipingSlop);
					// Clamps translation to [-swipeW, 0]; with swipeW 360, a delta of -500 gives
					// -360 and +40 on a closed row gives 0.
					swipe = swipe < -swipeW ? -swipeW : (swipe > 0 ? 0 : swipe);
					if(mFgView.get(mDownView)!=null) mFgView.get(mDownView).setTranslationX(swipe);
					// Returning true claims the gesture so the RecyclerView stops scrolling it.
					return true;
				} //end if mswiping
			} //end case action move
		}
		return false;
	}

	/**
	 * A convenience method to retrieve the current {@link View#getTranslationX()} of the touched item's foreground view.
	 */
	public float getTranslationX() {
		// Returns 0 when no row is being touched or the row has no foreground view.
		if(mFgView.get(mDownView)==null) return 0;
		return mFgView.get(mDownView).getTranslationX();
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
