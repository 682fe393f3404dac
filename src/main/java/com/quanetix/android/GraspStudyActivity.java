/*
 * Shows one deck for study, loaded from the database using the deck id and category passed in the
 * intent extras. init() inflates a portrait or landscape layout and creates the GraspStudyView
 * once; later calls only hand it the new layout, so the view and its state are kept across
 * rotations. The view reports taps through navigationHandler, which opens media dialogs, other
 * activities or web, mail and phone launches. It reports progress through progChangedHandler,
 * which stores the deck id as this activity's result. The deck info button opens a dialog whose
 * handler asks the view for a new card.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.GraspStudyView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;

public class GraspStudyActivity extends UBActivity {
	private GraspCategory graspCat;
	private GraspStudyView graspStudyView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In tab mode the orientation is left free, so onConfigurationChanged rebuilds the layout
        // for the new orientation.
        if (!UBActivity.getTabMode())	// Always lock orientation for phone activities
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        // Without extras init never runs, so no layout is set and graspStudyView stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	int deckId = extras.getInt(IntentExtraField.deck_id.name());
        	graspCat = (GraspCategory) extras.get(IntentExtraField.category.name());
        	// graspCat must be set before init because the view's constructor takes it, and init
        	// must run before setDeck because it creates graspStudyView.
        	init();
        	graspStudyView.setDeck(Deck.getDeckFromDB(this, graspCat, deckId));
        }
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // graspStudyView already exists by now, so it is given the new layout rather than
        // recreated.
        init();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items of its own; returning true still lets the menu be displayed.
		return(true);
    }
    
    @Override
    protected void init() {
    	LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(isLandscape(this) ?
    			R.layout.grasp_study_view_ll_land : R.layout.grasp_study_view_ll, null);
    	setContentView(ll);
        // The first call wires both handlers into the view; later calls only move the existing
        // view into the new layout.
        if (graspStudyView == null)
        	graspStudyView = new GraspStudyView(this, graspCat, ll, this.navigationHandler, this.progChangedHandler);
        else
        	graspStudyView.setNewRecordViewGroup(ll, RecordView.getLayoutConfig(this));

    	// The listener is attached again on every init because the button belongs to the freshly
    	// inflated layout.
    	Button b = (Button) findViewById(R.id.deck_info_b);
    	b.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			showDeckInfoDialog();
    		}
    	});
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        return true;
	    default:
	       	return super.onOptionsItemSelected(item);
	    }
	}

	private void showDeckInfoDialog() {
    	// This local graspCat hides the field and takes the view's current category.
    	GraspCategory graspCat = graspStudyView.getCategory();
	    Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // The deck is read from the database again using the view's current deck id, and any
	    // message from the info view makes the study view show a new card.
	    GraspDeckInfoView gav = new GraspDeckInfoView(this, graspCat, Deck.getDeckFromDB(this, graspCat, graspStudyView.getDeckId()), new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				graspStudyView.showNewCard();
				return false;
			}
	    }));
	    dialog.setContentView(gav);
	    
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    lp.gravity = Gravity.CENTER;
	    // as wide as the screen, or the deck's name and description are cut to a narrow strip
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.dimAmount = 0.50f;
	    // Assigning flags replaces every existing window flag with just these two.
	    lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    dialog.getWindow().setAttributes(lp);
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}

    /**
     * Plays the audio URL in a dialog that has no title and dims what is behind it.
     */
    private void showMediaDialog(String mediaUrl) {
    	final MediaView mv = new MediaView(this, mediaUrl);

    	Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);

	    WindowManager.LayoutParams lp;
    	FrameLayout frameLayout = new FrameLayout(this);

	    frameLayout.addView(mv.getMediaPlayerRL());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(frameLayout);
	    dialog.setCanceledOnTouchOutside(true);

	    lp = dialog.getWindow().getAttributes();
	    lp.dimAmount = 0.50f;
	    lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    dialog.getWindow().setAttributes(lp);
	    // Dismissing the dialog, including by a touch outside it, stops playback so the audio does
	    // not continue after the dialog closes.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mv.stop();
			}
	    });
	    dialog.show();
	}
	
    /**
     * In the default case the bundle keys are checked in a fixed order: image link, web link,
     * mailto, phone, and only then the Record in msg.obj. The first key present wins. For example,
     * a bundle holding both WEB_LINK and MAILTO only launches the web link.
     */
    private Handler navigationHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
	    	Bundle b = msg.getData();
	    	final Context c = GraspStudyActivity.this;
	     	switch(RecPopupViews.getPopupViewType(b)) {
	    	case audio_media_player:
	    		showMediaDialog(b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
	    		break;
	    	case video_media_player:
				Intent intent = new Intent();
				intent.setClass(c, VideoActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.url.name(), b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
				startActivity(intent);
	    		break;
	    	default:
	        	String[] imgLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
	        	if (imgLinkInfo != null) {
	        		Intent i = new Intent();
	            	i.setClass(c, ImageActivity.class);
	            	i.putExtra(IntentExtraField.image_link_info.name(), imgLinkInfo);
	    	        startActivity(i);
	            	break;
	        	}
	        	String url = b.getString(RecordView.BundleKey.WEB_LINK.name());
	        	String internalUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
	        	if (url != null || internalUrl != null) {
	        		// The external link is preferred when both the external and internal links are
	        		// present.
	        		if (url == null) {
	        			url = internalUrl;
	        		}
	        		// -1 means no network connection
	        		if (getConnectionType(c) == -1)
	        			showDialog(DialogType.no_connection.ordinal());
	        		else
	        			UBUrl.webLaunch(url, GraspStudyActivity.this);
	            	break;
	        	}
	        	String emailTo = b.getString(RecordView.BundleKey.MAILTO.name());
	        	if (emailTo != null) {
	        		emailLaunch(emailTo, c);
	            	break;
	        	}
	        	String phoneNum = b.getString(RecordView.BundleKey.PHONE.name());
	        	if (phoneNum != null) {
	        		phoneLaunch(phoneNum, c);
	            	break;
	        	}
				// This is reached only when none of the link keys is present, so msg.obj must then
				// carry the Record.
				final Record record = (Record) msg.obj;
	    		Intent i = new Intent();
	        	i.setClass(c, RecordActivity.class);
	        	i.putExtra(IntentExtraField.record.name(), record);
	        	i.putExtra(IntentExtraField.enable_top_back.name(), true);
	    		// The request code is 0.
	    		startActivityForResult(i, 0);	// Nav to record view
	    		break;
	    	}
			return(false);
	    }
	});

    /**
     * Each message overwrites the previous result, so the caller receives the deck id from the
     * last message when this activity finishes.
     */
    private Handler progChangedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Intent i = new Intent();
			i.putExtra(UBActivity.IntentExtraField.deck_id.name(), msg.arg1);
			setResult(RESULT_FIRST_USER, i);
			return(false);
	    }
	});
}
