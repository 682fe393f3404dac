package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.record.IndexRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Container for the view of the entire index, including both index node and list entries.
 */
@SuppressWarnings("rawtypes")
public class IndexView extends ViewFlipper {

	private UBActivity activity;
	private String catName = "";
	private int curPage = 0;
	private IndexNodeModel indexNodeModel;
	private IndexListModel indexListModel;
	private ListView nodeLV;
	private Handler updateActionBarHandler;
	private View.OnClickListener searchOCL = null;
	private Handler indexItemHandler;
	private String indexNodeName;
	private EditText curJumpToET;
	private boolean listTapped = false;
	private boolean singleChannel;
	private FavsAndHistoryFullView fahfv = null;
	private String curURL = "";
	@SuppressWarnings("rawtypes")
	private Class indexListViewClass;
	private Method setFastScrollAlwaysVisibleMethod;
	
	private final static int MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO = 60;

	public IndexView(Context context) {
		super(context);
	}

	/**
	 * Constructor with category and index entry item handler.
	 * 
	 * @param immediateParent  Immediate parent activity.
	 * @param category  The category to use for the model.
	 * @param ieih  Handler for index entry item clicks.
	 * @param uabh  Handler to update action bar.
	 */
	public IndexView(final UBActivity immediateParent, final ContentCategory category,
			Handler ieih, Handler uabh) {
		super(immediateParent);
		activity = immediateParent;
		indexItemHandler = ieih;
		updateActionBarHandler = uabh;
		singleChannel = UBActivity.isSingleChannel(activity);

		View v;
		if (singleChannel)
			v = immediateParent.getLayoutInflater().inflate(
					R.layout.index_node_sc_layout, null);
		else
			v = immediateParent.getLayoutInflater().inflate(
					R.layout.index_node_layout, null);
		nodeLV = (ListView) v.findViewById(R.id.index_node_lv);
		nodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// An InAppAction row ends the activity with RESULT_FIRST_USER and hands the action
				// back in the iap_buy extra, so the caller performs the purchase rather than this
				// view.
				Object selectedItem = indexNodeModel.getItem(pos);
				if (selectedItem instanceof InAppAction) {
					InAppAction iaa = (InAppAction) selectedItem;
					Log.i("UB_BILLING", "IV google type: " + iaa.getGoogleType());
					Log.i("UB_BILLING", "IV prod id:" + iaa.getProductId());
					Log.i("UB_BILLING", "IV url:" + iaa.getUrl());
					Log.i("UB_BILLING", "IV price:" + iaa.getPrice());

					Intent returnIntent = new Intent();
					returnIntent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
					immediateParent.setResult(Activity.RESULT_FIRST_USER,
							returnIntent);
					immediateParent.finish();
				} else {
					IndexNode selectedNode = (IndexNode) selectedItem;
					boolean isFavs = selectedNode.getName().equals(
							UBActivity.getFavoritesString(activity));
					boolean isHist = selectedNode.getName().equals(
							activity.getString(R.string.history));
					boolean isNotes = selectedNode.getName().equals(
							activity.getString(R.string.notes_category_title));
					if (isFavs || isHist || isNotes)
						UBActivity.openFavoritesActivity(activity, isFavs
								, isHist, isNotes);
					else {
						// A positive code means the node maps straight to one entry, so the
						// article opens without pushing a list page; zero or below means the node
						// has its own entry list.
						int dfc = selectedNode.getCode();
						if (dfc > 0) {
							// getIEFromCode must find the code here, since the entry's catind type
							// is read without a null check.
							IndexEntry ie = indexListModel.getIEFromCode(dfc);
							Message msg = new Message();
							msg.obj = IndexRecord.getUrl(dfc, "0");
							msg.arg1 = ie.getCatindType();
							indexItemHandler.sendMessage(msg);
						} else {
							indexNodeName = selectedNode.getName();
							// The adapter position is mapped to the real node position before the
							// list model is pointed at it, as the two can differ.
							indexListModel.setIndexNode(
									indexNodeModel.getRealIndexNodePosition(pos));
							setUpIndexListLayout(indexNodeName, category);
							// The list page must be added before showNext, which only advances
							// when a later child exists.
							showNext();
							// An empty message goes to the item handler on every page push, apart
							// from any article URL.
							indexItemHandler.sendMessage(new Message());

							((UBAndroid) (immediateParent.getApplication()))
									.logFirebaseAnalyticsEvent(
											UBAndroid.AnalyticsView.index_view,
											category.getName(),
											getClass().getSimpleName(),
											indexNodeName);

							Message msg = new Message();
							msg.obj = indexNodeName;
							msg.setTarget(updateActionBarHandler);
							msg.sendToTarget();
						}
					}
				}
			}
		});
		addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
				, ViewGroup.LayoutParams.FILL_PARENT));
		update(category);
	}

	/**
	 * Update the index node model.
	 * 
	 * @param category  The content category in use.
	 */
	public void update(ContentCategory category) {
		// Repeating the same category is a no-op, so the stack and models are rebuilt only when
		// the name changes.
		if (catName.equals(category.getName()))
			return;
		catName = category.getName();
		// showFirst runs before the extra pages are removed so curPage returns to 0 and stays in
		// step with the displayed child.
		showFirst();
		while (getChildCount() > 1)
			removeViewAt(1);
		indexNodeName = "";
		indexNodeModel = new IndexNodeModel(activity, category);
		nodeLV.setAdapter(indexNodeModel);
		indexListModel = new IndexListModel(activity, category);
	}

	/**
	 * Update the favorites and history view.
	 */
	public void updateFavsAndHistory() {
		if (fahfv != null)
			fahfv.initialize(activity, null);
	}

	/*
	 * Create and set up the index list layout for the current node.
	 * 
	 * @param indexNodeName  The index node name.
	 * @param category  The content category.
	 */
	private void setUpIndexListLayout(final String indexNodeName,
			final ContentCategory category) {
		RelativeLayout v = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.index_list_layout, null);
		// Pages above curPage are dropped first, so the new list always lands at index curPage + 1
		// and showNext reaches it.
		while (getChildCount()-1 > curPage)
			removeViewAt(getChildCount()-1);
		addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
				, ViewGroup.LayoutParams.FILL_PARENT));
		FrameLayout fl = (FrameLayout) v.findViewById(R.id.index_list_fl);
		final ListView lv = (ListView) activity.getLayoutInflater().inflate(R.layout.lv, null);
		fl.addView(lv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		lv.setAdapter(indexListModel);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView adapterView, View view
					, int pos, long id) {
				// listTapped is set only by the touch listener and cleared here and after a back
				// swipe, so a click that does not follow a fresh touch, or one left over after a
				// swipe, is ignored.
				if (!listTapped)
					return;
				listTapped = false;
				IndexEntry ie = (IndexEntry) indexListModel.getItem(pos);
				if (activity.getTabMode()) {
					indexListModel.setCurSelectedItem(pos);
					// Force the list to redraw so the selected entry is highlighted.
					indexListModel.notifyDataSetInvalidated();
				}
				if (curJumpToET != null)
					curJumpToET.setText("");
				// A subindex entry pushes another list page with the same model after entering the
				// subindex; goBack undoes this with exitSubIndex.
				if (ie.isSubindex()) {
					indexListModel.enterSubIndex(ie);
					setUpIndexListLayout(ie.getName(), category);
					showNext();
					indexItemHandler.sendMessage(new Message());

					((UBAndroid) (activity.getApplication()))
							.logFirebaseAnalyticsEvent(
									UBAndroid.AnalyticsView.index_view,
									category.getName(),
									getClass().getSimpleName(),
									ie.getName());

					Message msg = new Message();
					msg.obj = ie.getName();
					msg.setTarget(updateActionBarHandler);
					msg.sendToTarget();
				} else {
					String url = ie.getUrl();
					int catIndType = ie.getCatindType();
					// In tab mode, tapping the entry already shown does nothing, except for catind
					// type 2, which is always resent.
					if (url.equals(getCurURL()) && activity.getTabMode()
							&& catIndType != 2)
						return;
					setCurURL(url);
					Message msg = new Message();
					msg.obj = url;
					msg.arg1 = catIndType;
					indexItemHandler.sendMessage(msg);
				}
			}
		});

		final RelativeLayout jumpToGroup = (RelativeLayout) v.findViewById(R.id.jump_to_group);
		curJumpToET = (EditText) v.findViewById(R.id.jump_to_edit_text);
		// Jump-to is shown only for alphabetical lists of at least 60 entries; shorter or
		// unordered lists hide it.
		if (!indexListModel.isAlphabetical()
				|| indexListModel.getCount() < MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO)
			jumpToGroup.setVisibility(View.GONE);
		else {
			lv.setFastScrollEnabled(true);
			// ListView.setFastScrollAlwaysVisible() is looked up by reflection
			// and only called on SDK levels above 11.
			if (Build.VERSION.SDK_INT > 11) {
				try {
					indexListViewClass = Class.forName("android.widget.ListView");
					setFastScrollAlwaysVisibleMethod =
							indexListViewClass.getMethod("setFastScrollAlwaysVisible",
								new Class[]{Boolean.TYPE});
					setFastScrollAlwaysVisibleMethod.invoke(lv, new Object[]{true});
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			jumpToGroup.setVisibility(View.VISIBLE);
			curJumpToET.addTextChangedListener(new TextWatcher() {
				private String formerJumpToText = "";
				@Override
				public void afterTextChanged(Editable s) { }
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					formerJumpToText = s.toString();
				}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String nt = s.toString();
					if (nt.length() <= 0)
						return;
					int idx = indexListModel.findEntry(nt);
					// Text with no matching entry is rolled back to the value saved in
					// beforeTextChanged, so the box only ever holds a prefix that matches.
					if (idx < 0) {
						curJumpToET.setText(formerJumpToText);
						curJumpToET.setSelection(curJumpToET.getText().length());
					} else if (lv != null)
						lv.setSelection(idx);
				}
			});
		}

		// Both fling limits scale with screen density; at 320 dpi each is 640 pixels, or pixels
		// per second for the velocity.
		final int SWIPE_MAX_OFF_PATH = (int) (UBActivity.getDisplayMetrics(activity).densityDpi * 2.0);
		// A swipe must cover a quarter of the view width, e.g. 77 pixels in tab mode where the
		// width is fixed at 310.
		int SWIPE_MIN_DISTANCE = getViewWidth(activity) / 4;
		final int SWIPE_THRESHOLD_VELOCITY = (int) (UBActivity.getDisplayMetrics(activity).densityDpi * 2.0);

		// The gesture listener is for swipes to the right to go back to
		// the previous index node.
		class SwipeBackGestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// Ignore flings that stray too far vertically.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
						return true;
					// Left to right swipe.
					if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						IndexView.this.goBack();
						listTapped = false;
					}
				} catch (Exception e) {
				}
				return true;
			}
		}
		final GestureDetector gd = new GestureDetector(
				new SwipeBackGestureListener());
		lv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				listTapped = true;
				gd.onTouchEvent(event);
		    	// Returning false lets the ListView still handle the touch for scrolling and
		    	// clicks.
		    	return false;
			}
		});
	}
	
	/*
	 * Get the width of a view, given a parent activity.  This will be different according to
	 * the tab mode specified and/or the screen orientation.
	 * 
	 * @param immediateParent The immediate parent activity.
	 * @return The view width, in pixels.
	 */
	private int getViewWidth(UBActivity immediateParent) {
		// In tab mode the index pane width is taken as a fixed 310 pixels instead of the screen
		// width.
		return UBActivity.getTabMode() ? 310
				: UBActivity.getDisplayMetrics(immediateParent).widthPixels;
	}

	/**
	 * Pop out all views in the flipper until only the first node view shows, and
	 * the index list and all other views are in a nonvisible state.
	 */
	public void showFirst() {
		while (curPage > 0) showPrevious();
	}

	/**
	 * Show the next view on the flipper stack.
	 */
	public void showNext() {
		// Advancing is bounded by the child count so curPage never passes the last page.
		if (curPage < (getChildCount() - 1)) {
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftout));
			curPage++;
			super.showNext();
		}
	}

	/**
	 * Show the previous view on the flipper stack.
	 */
	public void showPrevious() {
		if (curPage > 0) {
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightout));
			curPage--;
			super.showPrevious();
		}
	}
	
	/**
	 * Determine if the flipper can go back to a previous index list or node level.
	 * 
	 * @return True if an index list or node exists above the current index list or node,
	 * else false.
	 */
	public boolean canGoBack() {
		return curPage > 0;
	}

	/**
	 * Return back to the index list or node, if any, directly above the current one.
	 */
	public void goBack() {
		Message msg = new Message();
		// Above page 1 the current page is a subindex, so the model leaves it and the action bar
		// shows the node name; at page 1 the selection is cleared and a null title is sent.
		if (curPage > 1) {
			indexListModel.exitSubIndex();
			((UBAndroid) (activity.getApplication()))
					.logFirebaseAnalyticsEvent(
							UBAndroid.AnalyticsView.index_view,
							indexListModel.getCategory().getName(),
							getClass().getSimpleName(),
							indexNodeName);
			msg.obj = indexNodeName;
		} else if (curPage == 1) {
			indexListModel.setCurSelectedItem(-1);
			msg.obj = null;
		}
		
		// The action-bar message is sent even at page 0, with a null obj, though showPrevious then
		// does nothing.
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
		showPrevious();
	}

	/**
	 * Go all the way back to the first index node.
	 */
	public void goAllTheWayBack() {
		while (canGoBack()) goBack();
	}

	/**
	 * Get the EditText view used for quickly jumping in the index list.
	 * 
	 * @return The jump-to edit box.
	 */
	public EditText getCurJumpToEditText() {
		return curJumpToET;
	}

	/**
	 * Set the currently indicated article URL.
	 * 
	 * @param url The article URL.
	 */
	public void setCurURL(String url) {
		curURL = url;
	}

	/**
	 * Get the currently indicated article URL.
	 * 
	 * @return The article URL.
	 */
	public String getCurURL() {
		return curURL;
	}

	/**
	 * Sets the current navigation node.
	 * 
	 * @param category  The content category in use.
	 * @param pos  The indicated position in the node list.
	 */
	public void setIndexNode(ContentCategory category, int pos) {
		// The node is fetched before the page is built so its name can title the action bar; the
		// layout is built with a null name.
		IndexNode node = indexNodeModel.getIthIndexNode(pos);
		indexListModel.setIndexNode(pos);
		setUpIndexListLayout(null, category);
		showNext();
		indexItemHandler.sendMessage(new Message());

		Message msg = new Message();
		msg.obj = node.getName();
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
	}

	public void notifyListModelChange() {
		// Reset is skipped when no list model exists yet.
		if (indexListModel != null)
			indexListModel.reset();
	}
}
