/*
 * Adapts a category's index to a list. Row 0 is a banner. In single-channel apps it is followed by
 * a favorites row, and by a notes row when a notes resource exists. Then comes one row per index
 * tab, a history row in single-channel apps, and finally any in-app purchase actions. The
 * constructor reads the IndexManager once and fixes skipCount, the number of rows before the first
 * tab; getItem, getView and getImageResId use it to map list positions to index positions. In-app
 * actions arrive asynchronously from Billing, add no rows until the reply sets the actions field,
 * and the reply then invalidates the list so it is rebuilt.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IndexNodeModel extends ListModel {

	private static final String TAG = "IndexNodeModel";
	Activity activity;
	IndexManager m_indexManager;
	boolean isSingleChannel;

	/**
	 * Stays null until the billing reply arrives, and for good when the app is not previewable;
	 * getCount and getInAppActionsPosition treat null as no action rows.
	 */
	ArrayList<InAppAction> actions = null;

	private ResourceBundle iconResBundle;
	/**
	 * Rows before the first index tab: 1 for the banner, 2 in single-channel apps, 3 when a notes
	 * resource also exists.
	 */
	private int skipCount = 0;
	private ContentCategory category;

	public IndexNodeModel(UBActivity activity, ContentCategory category) {
		this.activity = activity;
		this.category = category;
		setCategory(category);
		// isSingleChannel must be set before setSkipCount, which reads it to choose the row
		// offset.
		isSingleChannel =  UBActivity.isSingleChannel(activity);
		setSkipCount();

		if(UBActivity.appIsPreviewable(activity)) {
			// A null reply bundle still yields an empty list, so the model no longer treats the
			// actions as pending.
			Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Bundle reply = msg.getData();
					if(reply != null)
						actions = reply.getParcelableArrayList("ACTION_LIST");
					else
						actions = new ArrayList<InAppAction>();
					// Invalidation makes the list re-read getCount, which now includes the action
					// rows appended after the index rows.
					notifyDataSetInvalidated();
					// Returning false lets the Handler's own handleMessage run as well, as
					// Handler.Callback defines.
					return false;
				}
			}));
		}
	}

	/**
	 * Creates and reads the IndexManager only on the first call, so later calls keep the first
	 * index read; the drug-interactions flag and creator id are passed through to the read. Always
	 * returns true.
	 */
	private boolean setCategory(Category cat) {
		if(m_indexManager == null) {	
			m_indexManager = new IndexManager();
			m_indexManager.read(activity, cat.getName(), cat instanceof DrugInteractionsCategory, PropsLoader.getCreatorId(activity));
		}
		return true;
	}

	// Given the list position, return the position of the corresponding object in m_indexManager.
	public int getRealIndexNodePosition(int listPosition) {
		// skip the 1st element because it is the banner.
		// In single-channel apps also skip the favorites item and, if there is a notes resource, the notes item.
		return listPosition - skipCount;
	}

	/** return >= 0 if the given position is an in-app action, or < 0 otherwise (-2 if there are no in-app actions).
	 * If >= 0, the value will equal the first position in the list of in-app actions.
	 */
	private int getInAppActionsPosition(int position) {
		// Actions occupy the last actions.size() rows. Example: 11 rows with 2 actions gives start
		// 9, so positions 9 and 10 return 9 and position 8 returns -1.
		if(actions == null || actions.size() == 0)
			return -2;

		int start = getCount() - actions.size();
		if(position < getCount() && position >= start) {
			return start;
		}
		
		return -1;
	}

	public InAppAction getInAppAction(int position) {
		int start = this.getInAppActionsPosition(position);
		if(start >= 0)
			return actions.get(position - start);
		return null;
	}

	/**
	 * Example: single-channel with notes, 5 tabs and 2 actions gives 4 + 5 + 2 = 11 rows: banner
	 * 0, favorites 1, notes 2, tabs 3 to 7, history 8, actions 9 and 10. A non-single-channel app
	 * adds only the banner row.
	 */
	public int getCount() {
		return (isSingleChannel ? (UBActivity.hasNotesResource(activity) ? 4 : 3) : 1) + m_indexManager.getNumberOfTabs() 
		+ (actions != null ? actions.size() : 0);
	}

	public Object getItem(int position) {
		// The banner row gets a placeholder node; getView draws row 0 without reading it.
		if(position == 0) {
			return new IndexNode("catbanner");
		}
		else if(isSingleChannel) {
			if(position == 1) {
				return new IndexNode(UBActivity.getFavoritesString(activity));
			}
			else if(position == 2 && UBActivity.hasNotesResource(activity)) {
				return new IndexNode(activity.getString(R.string.notes_category_title));
			}
			else if(position == (skipCount + m_indexManager.getNumberOfTabs())) {
				return new IndexNode(activity.getString(R.string.history));
			}
		}
		// Rows that are neither fixed rows nor actions map to an index node by subtracting
		// skipCount.
		int start = this.getInAppActionsPosition(position);
		if(start >= 0)
			return actions.get(position - start);
		return m_indexManager.getIndexNode(getRealIndexNodePosition(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public IndexNode getIthIndexNode(int i) {
		return m_indexManager.getIndexNode(i);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// One recycled layout holds three alternative sections (banner, index row, action row);
		// each branch shows one and hides the others, since a recycled view may still show the
		// section of its previous row.
		RelativeLayout listItemRelativeLayout = getRelativeLayout(
				activity, convertView, R.layout.index_node_list_item_rl);

		LinearLayout listItemLinearLayout = (LinearLayout)listItemRelativeLayout.findViewById(R.id.list_item_ll);
		TextView tView = null;
		ImageView iView = null;

		RelativeLayout inAppActionLayout = (RelativeLayout)listItemRelativeLayout.findViewById(R.id.in_app_action_item_rl);
		LinearLayout bannerLinearLayout = (LinearLayout)listItemRelativeLayout.findViewById(R.id.banner_ll);

		Object indexNodeModelObj = getItem(position);

		if(position == 0) {
			// set background image.
			listItemLinearLayout.setVisibility(View.GONE);
			inAppActionLayout.setVisibility(View.GONE);
			bannerLinearLayout.setVisibility(View.VISIBLE);
			setIndexNodeBanner(bannerLinearLayout);
		}
		else {

			int listItemId;
			bannerLinearLayout.setVisibility(View.GONE);

			// A category icon from the resource bundle, when found, is used instead of the
			// drawable chosen by getImageResId.
			BitmapDrawable image = null;

			if(indexNodeModelObj instanceof InAppAction) {
				listItemLinearLayout.setVisibility(View.GONE);
				inAppActionLayout.setVisibility(View.VISIBLE);
				tView = (TextView)inAppActionLayout.findViewById(R.id.in_app_action_item_tv);
				iView = (ImageView)inAppActionLayout.findViewById(R.id.in_app_action_item_iv);
				InAppAction action = (InAppAction)indexNodeModelObj;
				tView.setText(action.getDisplayText());
				listItemId = this.getImageResId(position, action);

				// Only positions that map to a real index get a category icon from the resource bundle.
				int indexNodeIndex = getRealIndexNodePosition(position); 
				if(indexNodeIndex >= 0 && indexNodeIndex < m_indexManager.getSize()) {

					Index index = m_indexManager.getIndex(indexNodeIndex);
					image = getResBundleIconData(index.getCatCode() + "", index.getImageName());
				}
			}
			else {
				listItemLinearLayout.setVisibility(View.VISIBLE);
				inAppActionLayout.setVisibility(View.GONE);
				tView = (TextView)listItemLinearLayout.findViewById(R.id.index_list_item_tv);
				iView = (ImageView)listItemLinearLayout.findViewById(R.id.index_list_item_iv);	
				IndexNode indexNode = (IndexNode)indexNodeModelObj;
				tView.setText(indexNode.getName());
				listItemId = this.getImageResId(position, indexNode);

				// Only positions that map to a real index get a category icon from the resource bundle.
				int indexNodeIndex = getRealIndexNodePosition(position); 
				// The favorites and notes rows map to negative indices, so this range check keeps
				// them from looking up an Index.
				if(indexNodeIndex >= 0 && indexNodeIndex < m_indexManager.getSize()) {

					Index index = m_indexManager.getIndex(indexNodeIndex);
					image = getResBundleIconData(index.getCatCode() + "", index.getImageName());
				}
			}


			if(iView != null) {
				// A bundle icon fills the slot with MATCH_PARENT, while a drawable resource keeps
				// its own size with WRAP_CONTENT; both are centered, -1 being RelativeLayout.TRUE.
				if(image != null) {
					
					iView.setImageDrawable(image);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
					iView.setLayoutParams(lp);
				}
				else if(listItemId != -1) {
					iView.setImageResource(listItemId);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
					iView.setLayoutParams(lp);
				}
			}
		}	

		return listItemRelativeLayout;

	}



	/**
	 * Fixed single-channel rows are matched by position first because their objects are plain
	 * IndexNodes that would otherwise get index icons; after that, actions get the cart icon,
	 * records a file icon and other nodes an expand icon.
	 */
	private int getImageResId(int position, Object indexNodeModelObj) {
		if(isSingleChannel) {
			
			if(position == 1) {
				return R.drawable.ic_favorites;
			}
			else if(position == 2 && UBActivity.hasNotesResource(activity)) {
				return R.drawable.notes_category_icon;
			}
			else if(position == (skipCount + m_indexManager.getNumberOfTabs())) {
				return R.drawable.ic_history;
			}
		}

		if(indexNodeModelObj instanceof InAppAction)
			return R.drawable.shopping_cart;
		if(indexNodeModelObj instanceof IndexNode) {
			if(((IndexNode)indexNodeModelObj).isRecord())
				return R.drawable.index_file;
			else
				return R.drawable.index_expand;
		}
		return R.drawable.index_file;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Row 0 is the banner and is not selectable.
		return position > 0;
	}

	/**
	 * Returns null when the bundle is missing, there is no icon name, the category code is "-1",
	 * no image is created or decoding throws; getView then falls back to the drawable resource.
	 */
	private BitmapDrawable getResBundleIconData(String catCode, String catIconName) {
		// Only the <cat> icon is returned.
		iconResBundle = ResourceBundle.getResourceBundle(activity, 0);

		if (iconResBundle != null && catIconName != null
				&& !catCode.equals("-1")) {
			String type = "cat";
			ContentImage imageFile = iconResBundle.createImage(activity, type,
					catCode, catIconName, null);

			if (imageFile != null) {
				try {

					return imageFile.getBitmapDrawable(activity);
				} catch (NullPointerException npe) {
					Log.e(TAG, npe.toString());
					npe.printStackTrace();
				} catch (IOException ioe) {
					Log.e(TAG, ioe.toString());
					ioe.printStackTrace();
				}
			}
		}
		return null;
	}
	
	private void setSkipCount() {
		int count = 1;
		
		if(this.isSingleChannel) {
			count = 2;
			if(UBActivity.hasNotesResource(activity))
				count = 3;
		}
		skipCount = count;
	}
	
	/**
	 * Tablet mode shows the tab banner frame; phone landscape hides both frames; phone portrait
	 * shows the phone frame. Only non-single-channel apps get the category's banner1242 bytes
	 * decoded into the visible frame's image view.
	 */
	private void setIndexNodeBanner(ViewGroup parent) {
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

			// No image is set when the category has no banner1242 property.
			byte[] imageData = category.getPropertyBytes(activity, "banner1242");
			if(imageData != null) {
				bannerImageView.setImageDrawable(new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(imageData)));
			}

		}
	}
	/**
	 * @returns the active (i.e. the one that is not gone) banner frame.
	 */
	public static FrameLayout getBanner(ViewGroup parent) {
		// Unlike setIndexNodeBanner, this works on the banner_fl frame and ignores orientation; it
		// returns whichever frame it made visible, which is null when parent lacks that frame.
		FrameLayout bannerFl = (FrameLayout)parent.findViewById(R.id.banner_fl);
		FrameLayout bannerTabFl = (FrameLayout)parent.findViewById(R.id.banner_tab_fl);

		if(UBActivity.getTabMode()){
			if(bannerFl != null)
				bannerFl.setVisibility(View.GONE);

			if(bannerTabFl != null)
				bannerTabFl.setVisibility(View.VISIBLE);

			return bannerTabFl;
		}
		else {
			if(bannerFl != null)
				bannerFl.setVisibility(View.VISIBLE);

			if(bannerTabFl != null)
				bannerTabFl.setVisibility(View.GONE);

			return bannerFl;
		}
	}
}
