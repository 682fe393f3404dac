/*
 * Moves the tablet record screen onto a newly inflated view group while keeping one journal
 * table-of-contents list and one WebView alive across calls. Each call to setNewRecordViewGroup
 * detaches those two views from the previous frames and adds them to the matching frames in the
 * new group. On the first call, when the WebView is created, the widget fields are simply looked
 * up in the new group. On later calls, each new widget first copies the visibility, enabled state,
 * text and click listener of the widget it replaces, and then replaces it in the fields.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.utility.RecordWebChromeClient;

/**
 * Tablet form of RecordView; it only overrides how the screen is re-hosted and passes every
 * handler straight to the base class.
 */
public class RecordViewTablet extends RecordView {

	public RecordViewTablet(UBActivity activity, ViewGroup recordViewVG, Handler navigationHandler, Handler dataLoadedHandler, Handler updateActionBarHandler, Handler updateNotesHandler, Handler updateSectionsIndexHandler, Handler updateSectionsIndexNewRecord, Handler fulltextSearchHandler, Handler glimpseDialogHandler) {
		super(activity, recordViewVG, navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, glimpseDialogHandler);
	}

	@Override
	public void setNewRecordViewGroup(ViewGroup recordViewVG) {
		// The group is stored first because every lookup below reads from it.
		this.recordViewVG = recordViewVG;
		boolean recreate = false;
		
		/** journal TOC **/
    	if (journalTOCViewFL != null) {
    		// The shared list view must lose its old parent before it is added again, since
    		// Android rejects adding a view that already has a parent.
    		journalTOCViewFL.removeAllViews();
    	}
    	journalTOCViewFL = (FrameLayout) recordViewVG.findViewById(R.id.journal_toc_lv_fl);
    	// Clears whatever the newly inflated frame already holds, so the list view ends up as its
    	// only child.
    	journalTOCViewFL.removeAllViews();
    	
    	// Created once and then reused, so the table of contents keeps its state when the layout
    	// changes.
    	if (journalTOCView == null) {
    		journalTOCView = new JournalTOCView(activity);
    	}
    	
    	journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        /** otherwise regular ol record **/
        if (wvFL != null) {
          	// Detaches the shared WebView from the old frame for the same reason as the list view
          	// above.
          	wvFL.removeAllViews();
          }
          wvFL = (FrameLayout) recordViewVG.findViewById(R.id.record_wv_fl);
          
          // The WebView is null only on the first call, so this branch also decides, through
          // recreate, whether widget state is copied further down.
          if (wv == null) {
      		wv = new WebView(activity);
      		// rvc serves as the page client, and the chrome client gets the handlers that report
      		// sections, notes, glimpse dialogs and full-text search back to the activity.
      		wv.setWebChromeClient(new RecordWebChromeClient(activity, rvc, updateSectionsIndexHandler, notesHandler, glimpseDialogHandler, fulltextSearchHandler));
      		wv.setWebViewClient(rvc);

      		// JavaScript is on; pinch zoom works but the on-screen zoom buttons stay hidden.
      		wv.getSettings().setJavaScriptEnabled(true);
      		wv.getSettings().setBuiltInZoomControls(true);
      		wv.getSettings().setDisplayZoomControls(false);
      		
      		// Requests focus on touch down and touch up when the view lacks it; returning false
      		// leaves the event to the WebView's own handling.
      		wv.setOnTouchListener(new View.OnTouchListener() {
      			public boolean onTouch(View v, MotionEvent event) {
      				switch (event.getAction()) {
      					case MotionEvent.ACTION_DOWN:
      					case MotionEvent.ACTION_UP:
      						if (!v.hasFocus()) v.requestFocus();
      						break;
      				}
      				return false;
      			}
      		});
      		
      		recreate = true;
      	}	
          wvFL.addView(wv);
          
      	// A fresh WebView means no earlier widgets exist, so the fields are just bound to the new
      	// layout and no state is copied.
      	if (recreate) {
      		catTV = (TextView) recordViewVG.findViewById(R.id.category_tv);
    		recordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
    		recordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
    		bottomRecButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
    		crosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
    		favB = (Button) recordViewVG.findViewById(R.id.favorite_b);
    		sectionsB = (Button) recordViewVG.findViewById(R.id.sections_b);
    		notesB = (Button) recordViewVG.findViewById(R.id.notes_b);
    		findInPageB = (Button) recordViewVG.findViewById(R.id.find_in_page_b);
    		calculatorsB = (Button) recordViewVG.findViewById(R.id.calculators_b);
    		tagB = (Button) recordViewVG.findViewById(R.id.tag_b);
      	} else {
      		// Only the frame that matches the loaded record is made visible: the table of contents
      		// for a Journal, the WebView for any other record.
      		if (r != null) {
      			if (r instanceof Journal) {
      				journalTOCViewFL.setVisibility(View.VISIBLE);
      			} else {
      				wvFL.setVisibility(View.VISIBLE);
      			}
      		}
      		TextView newCatTV = (TextView) recordViewVG.findViewById(R.id.category_tv);
    		ImageView newCatIV = (ImageView) recordViewVG.findViewById(R.id.category_iv);
    		RelativeLayout newTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
    		TextView newTitleTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
    		LinearLayout newButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
    		Button newCrosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
    		Button newFavB = (Button) recordViewVG.findViewById(R.id.favorite_b);
    		Button newSectionsB = (Button) recordViewVG.findViewById(R.id.sections_b);
    		Button newNotesB = (Button) recordViewVG.findViewById(R.id.notes_b);
    		Button newFindInPageB = (Button) recordViewVG.findViewById(R.id.find_in_page_b);
    		Button newCalculatorsB = (Button) recordViewVG.findViewById(R.id.calculators_b);
    		Button newTagB = (Button) recordViewVG.findViewById(R.id.tag_b);
    		// The optional header widgets are copied only if the new layout has them; the old
    		// widgets remain the source until the fields are swapped below.
    		if (newCatTV != null) cloneTextView(newCatTV, catTV);
    		if (newTitleRL != null) cloneLayout(newTitleRL, recordTitleRL);
    		if (newTitleTV != null) cloneTextView(newTitleTV, recordTV);
    		if (newButtonsLL != null) cloneLayout(newButtonsLL, bottomRecButtonsLL);
    		// Buttons also get the listeners kept in the base class, because the new widgets start
    		// with none.
    		cloneButton(newCrosslinksB, crosslinksB, crosslinksOCL);
    		cloneButton(newNotesB, notesB, notesOCL);
    		cloneButton(newFindInPageB, findInPageB, findInPageOCL);
    		cloneButton(newCalculatorsB, calculatorsB, calculatorOCL);
    		cloneButton(newFavB, favB, favoritesOCL);
    		cloneButton(newSectionsB, sectionsB, sectionsOCL);
    		cloneButton(newTagB, tagB, tagOCL);
    		// From here on the fields point at the new layout, so later updates act on the widgets
    		// that are on screen.
    		catTV = newCatTV;
    		
    		recordTitleRL = newTitleRL;
    		recordTV = newTitleTV;
    		bottomRecButtonsLL = newButtonsLL;
    		crosslinksB = newCrosslinksB;
    		favB = newFavB;
    		sectionsB = newSectionsB;
    		notesB = newNotesB;
    		findInPageB = newFindInPageB;
    		calculatorsB = newCalculatorsB;
    		tagB = newTagB;
    		
      		// Each button's wrapper frame copies that button's visibility, except the sections
      		// frame, which is always hidden in this layout.
      		recordViewVG.findViewById(R.id.crosslinks_fl).setVisibility(crosslinksB.getVisibility());
    		recordViewVG.findViewById(R.id.favorite_fl).setVisibility(favB.getVisibility());
    		recordViewVG.findViewById(R.id.sections_fl).setVisibility(View.GONE);
    		recordViewVG.findViewById(R.id.notes_fl).setVisibility(notesB.getVisibility());
    		recordViewVG.findViewById(R.id.find_in_page_fl).setVisibility(findInPageB.getVisibility());
    		recordViewVG.findViewById(R.id.calculators_fl).setVisibility(calculatorsB.getVisibility());
    		recordViewVG.findViewById(R.id.tag_fl).setVisibility(tagB.getVisibility());
    		// With a record loaded, the notes, the favorite icon (on or off depending on
    		// favoritesModel) and, for an IndexRecord, the tag button are refreshed in the new
    		// widgets.
    		if (r != null) {
    			updateNotes();
    			favB.setBackgroundResource(favoritesModel.containsRecord(r) ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
    			if (r instanceof IndexRecord) {
    				updateTagB((IndexRecord)r);
    			}
    		}
    	}
	}
	
	/**
	 * Copies visibility and enabled state from tocopy to b and attaches the listener that is
	 * passed in.
	 */
	private void cloneButton(Button b, Button tocopy, View.OnClickListener listener) {
		b.setVisibility(tocopy.getVisibility());
		b.setEnabled(tocopy.isEnabled());
		b.setOnClickListener(listener);
	}
	
	/**
	 * Only visibility carries over for layouts; their children are handled one by one.
	 */
	private void cloneLayout(ViewGroup vg, ViewGroup tocopy) {
		vg.setVisibility(tocopy.getVisibility());
	}
	
	private void cloneImageView(ImageView iv, ImageView tocopy) {
		iv.setVisibility(tocopy.getVisibility());
		iv.setImageDrawable(tocopy.getDrawable());
	}
	
	/**
	 * Copies visibility and text from tocopy into tv.
	 */
	private void cloneTextView(TextView tv, TextView tocopy) {
		tv.setVisibility(tocopy.getVisibility());
		// A TopTitleView gets its text through setTitle, which takes the old text cast to String.
		if (tv instanceof TopTitleView) {
			((TopTitleView) tv).setTitle((String) tocopy.getText());
		} else {
			tv.setText(tocopy.getText());
		}
	}
}
