package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.itemizedcontent.FlashCard;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.FlashCardAnimation;

import java.util.HashMap;

/**
 * Drives one deck's study session: shows a card's question, flips to the answer, and moves on when
 * the user marks it right or wrong. It is its own gesture listener (for flings) and its own
 * Runnable (the background answer loader started by loadCardData).
 */
public class GraspStudyView implements GestureDetector.OnGestureListener, Runnable
{
	private UBActivity activity = null;

	private RelativeLayout deckStudyViewRL = null;

	private RelativeLayout studyButtonsContainerRL = null;
	private RelativeLayout studyButtonsRL = null;
	private RelativeLayout fcContainerRL = null;
	private RelativeLayout fcRL = null;
	private LinearLayout doneStudyingLL = null;
	private TextView catTV = null;
	private RelativeLayout deckTitleRL = null;
	private TextView deckTV = null;
	private TextView deckProgressTV = null;
	private Handler navigationHandler = null;
	private Handler progChangedHandler = null;
	private ImageButton wrongIB = null;
	private ImageButton turnOverIB = null;
	private ImageButton rightIB = null;
	private Button resetB = null;

	/**
	 * The fields from here down to setAnswerHTML describe the card on screen. The answer fields
	 * are written by the background thread in run() and read by updateCard, so they are handed
	 * over under this object's monitor.
	 */
	private Deck d = null;
	private FlashCard curFlashCard = null;
	private String questionHTML = "";
	private String answerHTML = "";
	private int answerRecId = -1;
	private String answerRecTitle = "";
	private Category answerCat = null;
	private String notes = null;
	/**
	 * Becomes true only once run() is done with the card's answer and notes (a ub-link answer that
	 * fails to process leaves the error page). loadCardData clears it before starting the thread,
	 * so a wait in updateCard always blocks until the current card's answer exists.
	 */
	private boolean setAnswerHTML = false;

	public  enum BundleKey

	    {    WEB_LINK,
			 INTERNAL_WEB_LINK,

		     MAILTO,
		     PHONE,
		     IMAGE_LINK_INFO,
		     MEDIA_URL,
		     SEARCH_LINK
		}

	/**
	 * Passed to Statistics.incrementCount together with answerRecId each time updateCard runs.
	 */
	private static final int GRASP_STAT_CAT_CODE = 583;    // Stat Cat Code for count of GRASP views

	
	 // GRASP Card layout percentages for Portrait layout
    private static final int CARD_HEIGHT_PERCENT_PORT = 60;
    private static final int CARD_WIDTH_PERCENT_PORT = 94;
    private static final int CARD_TOP_MARGIN_PERCENT = 7;

    // GRASP Card layout percentages for Landscape layout
    private static final int CARD_WIDTH_PERCENT_LAND = 80;
    private static final int CARD_HEIGHT_PERCENT_LAND = 70;
    private static final int CARD_LEFT_MARGIN_PERCENT = 3;

    // GRASP Button layout percentages for Portrait layout
    private static final int BUTTONS_LENGTH_PERCENT_PORT = 80;

    // GRASP Button layout percentages for Landscape layout
    private static final int BUTTONS_LENGTH_PERCENT_LAND = 90;
    
    // GRASP layout percentages for Tablet view
    private static final int TABLET_CARD_HEIGHT_PERCENT = 55;
    private static final int TABLET_CARD_WIDTH_PERCENT = 45;
    private static final int TABLET_BUTTONS_WIDTH_PERCENT = 60;

    // GRASP Card layout percentages for Tablet view
    private static final int TABLET_CARD_TOP_MARGIN_PERCENT = 65;
    private static final int TABLET_CARD_TOP_MARGIN_PERCENT_LAND = 10;

	/**
	 * Holds the base URL of a ub-link answer between loading it and the post-load handler. A
	 * non-null value means a rotation and an anchor jump are still pending; the handler sets it
	 * back to null.
	 */
	private String urlForLaterLoading = null;

	private ViewGroup vg;
	private GraspCategory cat;
	private CardBox cb;
	private GestureDetector gd;


	/**
	 * The gesture detector is created before setNewRecordViewGroup so the double-tap listeners set
	 * later have a detector to attach to. The click listener fields are initialised before this
	 * body runs, so they are already non-null when attached below.
	 */
	public GraspStudyView(UBActivity activity, GraspCategory cat, ViewGroup containerVG,
			Handler navigationHandler, Handler progChangedHandler)
	{
		this.activity = activity;
		this.cat = cat;
		this.navigationHandler = navigationHandler;
		this.progChangedHandler = progChangedHandler;
		this.gd = new GestureDetector(this);
		setNewRecordViewGroup(containerVG, RecordView.getLayoutConfig(activity));        
	}


	/**
	 * May be called again with a new container, for example after a configuration change. The
	 * first call finds and keeps the views. Later calls rebuild the button and card containers,
	 * then copy visibility, text and listeners from the old views to the new ones so the session
	 * keeps its state.
	 */
	public void setNewRecordViewGroup(ViewGroup containerVG, RecordView.LayoutConfig layoutConfig)
	{

		RelativeLayout.LayoutParams rlp, buttonsParam;
		int newDeckStudyLayout, containerWidth, containerHeight;
		boolean deckStudyAlreadySetUp = false;

		// make this availble to onClick methods
		this.vg = containerVG;

		// *** Set layout depending on whether we are on phone or tablet and the screen's orientation ***
		if(UBActivity.getTabMode())
			newDeckStudyLayout = R.layout.grasp_study_buttons_rl_tab; // GRASP view run on Tablet
		else 
			if (layoutConfig == RecordView.LayoutConfig.non_tablet_land) // GRASP view run on Phone in landscape mode 
				newDeckStudyLayout = R.layout.grasp_study_buttons_rl_land;
			else                                                                   
				newDeckStudyLayout = R.layout.grasp_study_buttons_rl;                // GRASP view run on Phone in portrait mode

		// *** Set up the parts of the Deck study view ***

		if(this.fcRL == null)                                                      // if this is the first time GRASP is being called then set up the study view containers
		{
			// The flashcard (fcRL) is inflated only on this first pass and reused afterwards, so
			// the card keeps its loaded web views across layout changes. fcRL being non-null is
			// the test that tells later calls this set-up has already run.
			this.deckStudyViewRL = (RelativeLayout)(containerVG).findViewById(R.id.deck_study_view_rl);         // study view
			this.studyButtonsRL = (RelativeLayout)(activity.getLayoutInflater().inflate(newDeckStudyLayout, null)); // study buttons
			this.studyButtonsContainerRL = (RelativeLayout)(containerVG).findViewById(R.id.grasp_study_buttons_container_rl);  // study buttons container
			this.fcContainerRL = (RelativeLayout)(containerVG).findViewById(R.id.flashcard_container_rl);         // flash card container

			this.fcRL = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.grasp_flashcard_rl, null);  // flashcard

			this.doneStudyingLL = (LinearLayout)(containerVG).findViewById(R.id.grasp_done_studying_ll);  // done studying indication

			this.catTV = (TextView)(containerVG).findViewById(R.id.category_tv);                          // category
			this.deckTitleRL = (RelativeLayout)(containerVG).findViewById(R.id.deck_title_rl);            // deck title container

			this.deckTV = (TextView)(containerVG).findViewById(R.id.deck_title_tv);                       // deck
			this.deckProgressTV = (TextView)(containerVG).findViewById(R.id.deck_progress_tv);            // deck progress

			this.wrongIB = (ImageButton)this.studyButtonsRL.findViewById(R.id.grasp_got_it_wrong_b);            // got it wrong button
			this.wrongIB.setOnClickListener(wrongOCL);
			this.turnOverIB = (ImageButton)this.studyButtonsRL.findViewById(R.id.grasp_rotate_b);               // turn over button
			this.rightIB = (ImageButton)this.studyButtonsRL.findViewById(R.id.grasp_got_it_right_b);          // got it right button
			this.rightIB.setOnClickListener(rightOCL);

			this.resetB = (Button)this.doneStudyingLL.findViewById(R.id.reset_b);                         // reset button
			this.resetB.setOnClickListener(resetOCL);

			deckStudyAlreadySetUp = false;

		}
		else                                                                                   // we have already setup the containers so reset them to clear out old ones
		{
			// Detach the reused fcRL and the old button bar from their old parents before adding
			// them to the new containers, since a view can have only one parent.
			this.studyButtonsContainerRL.removeAllViews();
			this.studyButtonsContainerRL = (RelativeLayout)(containerVG).findViewById(R.id.grasp_study_buttons_container_rl);  // study buttons container
			this.fcContainerRL.removeAllViews();
			this.fcContainerRL = (RelativeLayout)(containerVG).findViewById(R.id.flashcard_container_rl);         // flash card container
			// The button layout is inflated again because the layout resource can differ between
			// orientations. Its buttons are not used; the copy step below looks the buttons up in
			// containerVG instead.
			this.studyButtonsRL = (RelativeLayout)(activity.getLayoutInflater().inflate(newDeckStudyLayout, null)); // study buttons

			deckStudyAlreadySetUp = true;

		}

		// *** Set layout of containers to suit the device - tablet or too small in landscape
		// 
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		// The longer side is used as width whatever the current orientation. This makes the tablet
		// sizes the same in portrait and landscape; only the top margin differs.
		containerWidth = Math.max(dm.widthPixels, dm.heightPixels);               // longer side as width, shorter side as height
		containerHeight = Math.min(dm.widthPixels, dm.heightPixels);

		if (UBActivity.getTabMode())                               								// GRASP view run on Tablet
		{  
			// set sizes for the flash card and buttons
			int cardHeight = containerHeight*TABLET_CARD_HEIGHT_PERCENT/100;
			// Example: 2560x1600 tablet gives card height 1600*55/100=880, card width
			// 2560*45/100=1152 and a button bar 1152*60/100=691 wide.
			int cardWidth = containerWidth*TABLET_CARD_WIDTH_PERCENT/100;
			int buttonsLen = cardWidth*TABLET_BUTTONS_WIDTH_PERCENT/100;

			// set up the layout for the flashcard depending on the orientation of the tablet
			rlp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The top margin is a percentage of the card height, not of the screen. Example: 880
			// high card gives 572 in portrait and 88 in landscape. The buttons then sit directly
			// under the card.
			rlp.topMargin = (layoutConfig == RecordView.LayoutConfig.tablet_land ? TABLET_CARD_TOP_MARGIN_PERCENT_LAND : TABLET_CARD_TOP_MARGIN_PERCENT) * cardHeight/100;

			// set up the layout for the study buttons
			buttonsParam = new RelativeLayout.LayoutParams(buttonsLen, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonsParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonsParam.topMargin = rlp.topMargin + cardHeight;
		}
		else if (layoutConfig == RecordView.LayoutConfig.non_tablet_land)	// GRASP view run on Phone in landscape mode
		{     
			// The landscape phone card uses raw screen width and height, not the longer or shorter
			// side. Example: 1920x1080 gives a 1536x756 card, a 680 tall button column and a 57
			// left margin, so the buttons start at x=1593, right of the card.
			int cardWidth = CARD_WIDTH_PERCENT_LAND*dm.widthPixels/100;
			int cardHeight = CARD_HEIGHT_PERCENT_LAND*dm.heightPixels/100;
			int buttonsLen = BUTTONS_LENGTH_PERCENT_LAND*cardHeight/100;

			rlp = new RelativeLayout.LayoutParams( cardWidth, cardHeight);
			rlp.leftMargin = CARD_LEFT_MARGIN_PERCENT*dm.widthPixels/100; 
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);

			buttonsParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonsLen);
			buttonsParam.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonsParam.leftMargin = rlp.leftMargin + cardWidth;
		}
		else                                                            // GRASP view run on Phone in portrait mode
		{
			// Example: a 1080x1920 portrait phone gives a 1015x1152 card, an 812 wide button bar,
			// a 134 top margin and buttons starting at y=1286.
			int cardWidth = CARD_WIDTH_PERCENT_PORT*dm.widthPixels/100;
			int cardHeight = CARD_HEIGHT_PERCENT_PORT*dm.heightPixels/100;
			int buttonsLen = BUTTONS_LENGTH_PERCENT_PORT*cardWidth/100;

			rlp = new RelativeLayout.LayoutParams( cardWidth, cardHeight);
			rlp.topMargin = CARD_TOP_MARGIN_PERCENT*dm.heightPixels/100; 
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			buttonsParam = new RelativeLayout.LayoutParams(buttonsLen, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonsParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonsParam.topMargin = rlp.topMargin + cardHeight; 
		}

		// add the flashcard and the study buttons to their containers in the Deck Study view
		this.studyButtonsContainerRL.addView(this.studyButtonsRL, buttonsParam);
		this.fcContainerRL.addView(this.fcRL, rlp);

		// Manually clone the use elements of the deck study view
		if(deckStudyAlreadySetUp)
		{
			RelativeLayout newDeckStudyViewRL = (RelativeLayout)(containerVG).findViewById(R.id.deck_study_view_rl);
			RelativeLayout newStudyButtonsContainerRL = (RelativeLayout)(containerVG).findViewById(R.id.grasp_study_buttons_container_rl);
			RelativeLayout newFcContainerRL = (RelativeLayout)(containerVG).findViewById(R.id.flashcard_container_rl);
			LinearLayout newDoneStudyingLL = (LinearLayout)(containerVG).findViewById(R.id.grasp_done_studying_ll);

			TextView newCatTV = (TextView)(containerVG).findViewById(R.id.category_tv);
			RelativeLayout newDeckTitleRL = (RelativeLayout)(containerVG).findViewById(R.id.deck_title_rl);
			TextView newDeckTV = (TextView)(containerVG).findViewById(R.id.deck_title_tv);
			TextView newDeckProgressTV = (TextView)(containerVG).findViewById(R.id.deck_progress_tv);

			ImageButton newWrongIB = (ImageButton)(containerVG).findViewById(R.id.grasp_got_it_wrong_b);
			ImageButton newTurnOverIB = (ImageButton)(containerVG).findViewById(R.id.grasp_rotate_b);
			ImageButton newRightIB = (ImageButton)(containerVG).findViewById(R.id.grasp_got_it_right_b);
			Button newResetB = (Button)(containerVG).findViewById(R.id.reset_b);

			cloneLayout(newDeckStudyViewRL, this.deckStudyViewRL);
			cloneLayout(newStudyButtonsContainerRL, this.studyButtonsContainerRL);
			cloneLayout(newFcContainerRL, this.fcContainerRL);
			cloneLayout(newDoneStudyingLL, this.doneStudyingLL);

			// category_tv is optional in the layouts, so it may be absent. The other views are
			// assumed to be present.
			if(newCatTV != null)
				cloneTextView(newCatTV, this.catTV);
			cloneTextView(newDeckTV, this.deckTV);
			cloneTextView(newDeckProgressTV, this.deckProgressTV);

			cloneImageButton(newWrongIB, this.wrongIB, this.wrongOCL);
			// currentTurnOverOCL keeps the turn-over button meaning whichever side was showing:
			// turning to the answer or back to the question.
			cloneImageButton(newTurnOverIB, this.turnOverIB, this.currentTurnOverOCL);
			cloneImageButton(newRightIB, this.rightIB, this.rightOCL);
			cloneButton(newResetB, this.resetB, this.resetOCL);

			this.deckStudyViewRL = newDeckStudyViewRL;
			this.studyButtonsContainerRL = newStudyButtonsContainerRL;
			this.fcContainerRL = newFcContainerRL;
			this.doneStudyingLL = newDoneStudyingLL;

			this.catTV = newCatTV;
			this.deckTitleRL = newDeckTitleRL;
			this.deckTV = newDeckTV;
			this.deckProgressTV = newDeckProgressTV;

			this.wrongIB = newWrongIB;
			this.turnOverIB = newTurnOverIB;
			this.rightIB = newRightIB;
			this.resetB = newResetB;                                            
		}                                            
	}


	/**********************************************************************
	 * Manually carry an element of the old deck study view over to the
	 * matching element of the new one.
	 * 
	 * @param target            - element of the new view being set up
	 * @param restoredElements  - element of the old view
	 * @param onClickListener   - OnClickListener to be set on the element
	 **********************************************************************/

	private void cloneButton(Button target, Button restoredElements, View.OnClickListener onClickListener)
	{

		target.setOnClickListener(onClickListener);

	}

	/**********************************************************************
	 * Manually carry an element of the old deck study view over to the
	 * matching element of the new one.
	 * 
	 * @param imageButton       - element of the new view being set up
	 * @param restoredElements  - element of the old view whose state is copied
	 * @param onClickListener   - OnClickListener to be set on the element
	 **********************************************************************/
	private void cloneImageButton(ImageButton imageButton, ImageButton restoredElements, View.OnClickListener onClickListener)
	{
		imageButton.setVisibility(restoredElements.getVisibility());
		imageButton.setEnabled(restoredElements.isEnabled());
		imageButton.setOnClickListener(onClickListener);     
	}

	/**********************************************************************
	 * Manually carry an element of the old deck study view over to the
	 * matching element of the new one.
	 * 
	 * @param containerbLL      - element of the new view being set up
	 * @param restoredElements  - element of the old view whose visibility is copied
	 **********************************************************************/
	private void cloneLayout(ViewGroup containerbLL, ViewGroup restoredElements)
	{
		containerbLL.setVisibility(restoredElements.getVisibility());     
	}

	/**********************************************************************
	 * Manually carry an element of the old deck study view over to the
	 * matching element of the new one.
	 * 
	 * @param textView          - element of the new view being set up
	 * @param tv                - element of the old view whose state is copied
	 **********************************************************************/
	private void cloneTextView(TextView textView, TextView tv)
	{
		textView.setVisibility(tv.getVisibility());
		// TopTitleView titles are set through setTitle. The cast to String fails if the old text
		// is styled rather than a plain String.
		if (textView instanceof TopTitleView)
			((TopTitleView)textView).setTitle((String)tv.getText()); 
		else
			textView.setText(tv.getText());    
	}

	/**********************************************************************
	 * Set deck to be viewed
	 **********************************************************************/
	public void setDeck(Deck d)
	{

		// Set the current deck and set up the header of display
		this.d = d;
		setUpRecordHeader();

		if (this.d != null)
		{
			// If this deck has no cards then tell the user and return
			if (this.d.getNumFlashCards() == 0)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle(R.string.notice);
				alert.setMessage(R.string.no_cards_message);

				alert.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				alert.create().show();
				return;
			}    

			// A new card box is made for every deck set; presentCard chooses the cards from it.
			cb = new CardBox(activity, cat);

			// Display the first record
			this.deckStudyViewRL.setVisibility(View.VISIBLE);
			updateCard(false, false, true);	
		}
	}


	public void showNewCard()
	{
		// Presents the next card from the card box, the same as the first card after setDeck.
		this.updateCard(false, false, true);
	}

	/**********************************************************************
	 * Called when the user needs to see a new flash card
	 *   - showAnswer -  set if this call is from the user pressing the Turn
	 *                   over button and has requested to see the answer 
	 * 	 - gotRight   -  set if this call is from the user pressing the Got 
	 *                   it Right button and has requested to see a new card
	 * 	 - showNewCard - set if we are to show the new card for this deck,
	 *                   ie: not the previous card or answer to the card
	 **********************************************************************/
	private void updateCard(final boolean showAnswer, boolean gotRight, boolean showNewCard)
	{
		RelativeLayout  answerRL, questionRL;

		if (showAnswer)
		{
			// The answer can only be shown once a card has been presented; double taps or button
			// presses before then do nothing.
			if (this.curFlashCard == null)
				return;

			// Set the turn over button to switch indicate that
			// to see the question if activated
			currentTurnOverOCL = turnToQuestionOCL;
			// The turn-over button and a double tap both toggle. Each flip installs the listener
			// for the opposite direction.
			turnOverIB.setOnClickListener(currentTurnOverOCL);  

			// Set Double tap to turn over the card back to question. 
			gd.setOnDoubleTapListener
			(
					new GestureDetector.OnDoubleTapListener()
					{
						public boolean onDoubleTap(MotionEvent e)
						{
							// Flip back to the question of the same card without asking for a new
							// one.
							updateCard(false, false, false);
							// return false, other wise we get a second action for the motion event
							return false;
						}

						public boolean onDoubleTapEvent (MotionEvent e)
						{
							return false;
						}

						public boolean onSingleTapConfirmed(MotionEvent e)
						{
							return false;
						}
					}
					);

			// Set the touch listener for the web view to handle any Double tap events that occur
			final WebView wv = (WebView)fcRL.findViewById(R.id.flash_card_answer_web_view);
			wv.setOnTouchListener
			(
					new View.OnTouchListener()
					{
						public boolean onTouch(View v, MotionEvent event)
						{
							gd.onTouchEvent(event);
							// The detector only watches the touch events. Returning false lets the
							// WebView still scroll and follow links.
							return false;
						}
					}
					);
			wv.setBackgroundColor(Color.argb(0, 0, 0, 0));

			// Every answer, and the card's notes, is readied on the background thread started by
			// loadCardData: a ub-link answer is processed as a record, the others are formatted by
			// setAnswer. A quick flip waits for it.
			synchronized (this)
			{
				try
				{
					if(! setAnswerHTML)
						this.wait();
				}
				catch(InterruptedException e)
				{
					Log.e("ub",e.toString());
				}
			}
			if(this.curFlashCard.getAnswerType().equals(FlashCard.DATA_TYPE_APP_LINK))
			{   
				// Wait for the answer thread started in loadCardData
				synchronized (this)
				{
					try
					{
						// if we are not ready to set the answer then wait
						if(! setAnswerHTML)
							this.wait();

						// Get the category header
						// Hide the header if the answer has no category
						RelativeLayout headerRL = (RelativeLayout)fcRL.findViewById(R.id.record_title_rl);
						if(this.answerCat != null)
						{
							headerRL.setVisibility(RelativeLayout.VISIBLE);

							((TopTitleView)headerRL.findViewById(R.id.record_title_tv)).setTitle(this.answerRecTitle);

							// Set the category icon    
							ImageView titleIV = (ImageView)headerRL.findViewById(R.id.flashcard_category_iv);
							CatImageCache.getCatImageCache().getCatIcon(activity, this.answerCat, titleIV, false); 
						}
						else
						{
							headerRL.setVisibility(RelativeLayout.GONE);
						}

						// The base URL carries the section hash so the load-finished callback can
						// later jump to that anchor.
						this.urlForLaterLoading = RecordUrl.appendSectionHash(this.curFlashCard.getAnswer(), this.answerHTML, -1);
						wv.loadDataWithBaseURL(this.urlForLaterLoading, this.answerHTML, "text/html", "utf-8", "");
					}
					catch(Exception e)
					{
						Log.e("ub",e.toString());
					}
				}
			}
			else
			{
				// Load the answer HTML in the web views
				wv.loadDataWithBaseURL
				(
						"ap:answer" + this.curFlashCard.getAnswerId(),
						this.curFlashCard.getAnswer(),
						"text/html", "utf-8", ""
				);
			}

			// Check if we have notes
			// Populate the notes object if we have one
			FrameLayout notesFL = (FrameLayout)fcRL.findViewById(R.id.flash_card_notes_layout);
			// notes was set by run() for the current card; null hides the notes overlay.
			notesFL.setVisibility((this.notes != null)? FrameLayout.VISIBLE : FrameLayout.GONE);    
			if (notes != null)
			{
				WebView notesWV = (WebView)fcRL.findViewById(R.id.flash_card_notes_web_view);
				notesWV.loadDataWithBaseURL("app:notes", notes, "text/html", "utf-8", "");
				notesWV.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}

			// Callbacks for the answer web view client
			HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();

			// Pass a newly opened record on to the navigation handler
			handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					Record		r	=	(Record)msg.obj;

					Message m = new Message();
					m.obj = r;
					navigationHandler.sendMessage(m);	
					return false;
				}
			}));

			// Navigation callbacks go straight to the navigation handler
			handlers.put(RecordViewClient.CallbackType.navigation, this.navigationHandler);

			// Handler for loading post-loading JS
			final Handler postLoadHandler	 =	new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					// Runs once per ub-link load: urlForLaterLoading is cleared at the end, so
					// later load-finished callbacks, such as from links, do not rotate the card
					// again.
					if(urlForLaterLoading != null)
					{
						RelativeLayout	answerRL	= (RelativeLayout)fcRL.findViewById(R.id.flash_card_answer_layout);
						RelativeLayout	questionRL	=	(RelativeLayout)fcRL.findViewById(R.id.flash_card_question_layout);

						applyRotation(questionRL, answerRL);

						WebView	answerWV =	(WebView)fcRL.findViewById(R.id.flash_card_answer_web_view);
						String	anchorName = null;
						// Only the part after the first '#' is used. Example: "x#sec2" jumps to
						// anchor "sec2". A trailing '#' with nothing after it gives no anchor.
						if(urlForLaterLoading.contains("#"))
						{
							String[]	splitUrl = urlForLaterLoading.split("#");
							if(splitUrl.length > 1)
								anchorName = splitUrl[1];
						}
						if(anchorName != null)
							RecordView.jumpToAnchorWithJS(anchorName, answerWV);

						urlForLaterLoading = null;
					}
					return	false;
				}
			});

			// Handler for when the the content has been loaded into the view.
			handlers.put(RecordViewClient.CallbackType.loading_finished,
					new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					// ub-link answers wait 400 ms before rotating and jumping to the anchor. Other
					// types rotate as soon as loading finishes.
					if(curFlashCard.getAnswerType().equals(FlashCard.DATA_TYPE_APP_LINK))
						postLoadHandler.sendMessageDelayed(new Message(), 400);

					else
					{
						RelativeLayout answerRL     = (RelativeLayout)fcRL.findViewById(R.id.flash_card_answer_layout);
						RelativeLayout questionRL   = (RelativeLayout)fcRL.findViewById(R.id.flash_card_question_layout);

						applyRotation(questionRL, answerRL);
					}	
					return false;

				}
			}));


			// Set a web view client to handle things like external links
			// also send this client the handler for any callbacks that we want.
			RecordViewClient wvc = new RecordViewClient(activity, handlers);
			wv.setWebViewClient(wvc);   
		}

		// else - set the card up to show the question
		else
		{
			// Set the turn over button to switch indicate that we can answer the question
			currentTurnOverOCL = turnToAnswerOCL;
			turnOverIB.setOnClickListener(currentTurnOverOCL);

			// Set Double tap to turn over the card to answer
			gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
			{
				public boolean onDoubleTap(MotionEvent e)
				{
					updateCard(true, false, false);
					return false;
				}

				public boolean onDoubleTapEvent(MotionEvent e)
				{
					return false;
				}

				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					return false;
				}
			}
					);

			// If this is a new card we need to call the card-box to load a card for this deck
			// and then set up the rest of the panel ready
			if (showNewCard)
			{
				// 0 is passed when there is no previous card, on the first card of a session.
				int lastCardId = (this.curFlashCard == null ? 0 : this.curFlashCard.getId());    
				this.curFlashCard = this.cb.presentCard(this.d, lastCardId, gotRight);

				// If there are no new cards for this deck then return.
				if (this.curFlashCard == null)
				{
					return;
				}

				// Show the card progress of the deck
				SQLiteDatabase db = CardBox.getDB(activity);
				// The database is closed even if getProgress throws.
				try
				{
					this.deckProgressTV.setText("(" + this.cb.getProgress(db, this.d.getID(), "###.#") + "%)");    
				}
				finally
				{
					db.close();
				}
				// Update the card progress for the category that includes this deck.
				if (this.progChangedHandler != null)
				{
					Message m = new Message();
					// arg1 carries the deck id so the listener can refresh that deck's category
					// progress.
					m.arg1 = this.d.getID(); 
					this.progChangedHandler.sendMessage(m);
				}

				// If this is the last card in the deck then go and display 
				// the done display
				if (this.curFlashCard.isLastCard())
				{
					deckStudyViewRL.setVisibility(View.GONE);
					this.doneStudyingLL.setVisibility(View.VISIBLE);
					return;
				}
				else
				{
					deckStudyViewRL.setVisibility(View.VISIBLE);
					this.doneStudyingLL.setVisibility(View.GONE);
				}

				// Must come after curFlashCard is set. It wraps the question in HTML and starts
				// the background answer loader for this card.
				loadCardData();

				// Load the question HTML into the web view of this flash card panel
				final WebView wv = (WebView)this.fcRL.findViewById(R.id.flash_card_question_web_view);
				wv.loadDataWithBaseURL
				(
						"ap:question",
						this.curFlashCard.getQuestionType().equals(FlashCard.DATA_TYPE_APP_LINK)?
								this.questionHTML :
									this.curFlashCard.getQuestion(),
									"text/html", "utf-8", ""
				);

				// Set the touch listener for the web view to handle any Double tap events that occur
				wv.setOnTouchListener
				(
						new View.OnTouchListener()
						{
							public boolean onTouch(View v, MotionEvent event)
							{
								gd.onTouchEvent(event);
								return false;
							}
						}
						);
				wv.setBackgroundColor(Color.argb(0, 0, 0, 0));

				// The new card fades in while sliding up from one card height below its place,
				// over 300 ms.
				AnimationSet animation = new AnimationSet(true);

				Animation anim = new AlphaAnimation(0f,1f);
				anim.setDuration(300);
				animation.addAnimation(anim);

				anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				anim.setDuration(300);
				animation.addAnimation(anim);

				fcRL.startAnimation(animation);


			}      

			// Switch the visibility of the answer and question layouts
			questionRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_question_layout);
			answerRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_answer_layout);

			// A new card is shown on its question side at once. A flip back from the answer is
			// animated.
			if(showNewCard)
			{
				answerRL.setVisibility(View.GONE);
				questionRL.setVisibility(View.VISIBLE);
				questionRL.requestFocus();
			}
			else
			{
				applyRotation(answerRL, questionRL);
			}
		}

		((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.grasp_view, "", this.getClass().getSimpleName(), "");

		// increment the count of GRASP views
		new Statistics().incrementCount(this.deckStudyViewRL.getContext(), GRASP_STAT_CAT_CODE, this.answerRecId); // send the count of this update..
	}

	/**
	 * Wraps a non-link question in HTML so it is centred in the WebView. Example: plain "2+2?"
	 * becomes a 100% table cell containing it. A text/html question that already starts with
	 * <html> is centred by wrapping its <body> content instead. Every call resets setAnswerHTML
	 * and starts a new answer thread, so only call it once per card.
	 */
	public void loadCardData()
	{
		// If the question or answer is not a url to a record or a html fragment then format it so that it is most evenly displayed in the WebView
		if(! curFlashCard.getQuestionType().equals(FlashCard.DATA_TYPE_APP_LINK))
		{
			if(curFlashCard.getQuestionType().equals(FlashCard.DATA_TYPE_IMAGE_JPEG))
				curFlashCard.setQuestion("<html>" + curFlashCard.getQuestion() + "</html>");
			else if(curFlashCard.getQuestionType().equals(FlashCard.DATA_TYPE_TEXT_HTML))
			{
				if(! curFlashCard.getQuestion().startsWith("<html>"))
					curFlashCard.setQuestion("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>"
							+ curFlashCard.getQuestion() + "</td></tr></table></html>");
				else
				{
					// Center the body content of a full html question
					String newString = curFlashCard.getQuestion().replace("<body>", "<body><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>");
					newString = newString.replace("</body>", "</font></td></tr></table></body>");
					this.curFlashCard.setQuestion(newString);
				}
			}
			else if(curFlashCard.getQuestionType().equals(FlashCard.DATA_TYPE_TEXT_PLAIN))
				curFlashCard.setQuestion("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>"
						+ curFlashCard.getQuestion() + "</td></tr></table></html>");
		}

		// open the answer in a new thread and process HTML
		// If the user turns over the card before this is finished then 
		// updateCard waits on the setAnswerHTML flag.
		// 
		// This needs to be done in the background as it can be a time expensive op
		// that can hang the UI
		setAnswerHTML = false;
		new Thread(this).start(); 
	}    

	/**********************************************************************
	 * Load the Answer html in a new thread, then let a waiting updateCard go on
	 **********************************************************************/
	public void run()
	{
		FlashCard card = this.curFlashCard;
		try
		{
			loadAnswer(card);
		}
		catch (Exception e)
		{
			Log.e("ub", e.toString());
		}
		finally
		{
			synchronized (this)
			{
				if (card == this.curFlashCard)
				{
					this.setAnswerHTML = true;
					this.notify();
				}
			}
		}
	}

	private void loadAnswer(FlashCard card)
	{
		// This error page is the answer until processing succeeds, so a ub-link record that fails
		// to process leaves it in place.
		String answerContent = "<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><h3>Error processing HTML</h3></td></tr></table></html>";
		Record record = null;
		// Reset the answer info for this card
		this.answerHTML      = answerContent;
		this.answerCat = null;
		this.answerRecTitle = ""; 
		this.answerRecId = -1;

		// Store the HTML string for this notes object
		this.notes = this.curFlashCard.getNotes();

		// Format the notes so that it is most evenly displayed in the WebView
		if(this.notes != null)
			this.notes = "<html>" + this.notes + "</html>";            
		// Check the type of content we will be loading and handle it accordingly
		if(this.curFlashCard.getAnswerType().equals(FlashCard.DATA_TYPE_APP_LINK))
		{

			// Load the answer data as normally as if we are loading a normal record
			String answerData = card.getAnswer();

			// If the answer is a URL then create a Record for it ready to load
			record = Record.createRecord(activity, answerData, null, null);

			// Now load the Answer data, holding the lock so updateCard can wait for it
			synchronized (this)
			{
				if (record instanceof IndexRecord)
					((IndexRecord)record).processHTMLForSection(activity, null);
				else
					record.processHTML(activity);

				if (card != this.curFlashCard)
					return;

				// Set the category of the answer
				this.answerCat  =   record.getCategory(activity);

				// Also set the record's real title
				this.answerRecTitle = record.getTitle(activity);

				// Save the processed answer
				this.answerHTML = addBottomSpace(record.getHTML());

				this.answerRecId = record.id;

				// Indicate that we have set the answer HTML
				this.setAnswerHTML = true; 

				// If the user already has tapped the screen to answer
				// the "updateCard" thread may have paused (waiting) so resume it.
				this.notify();
			}


		}
		else if(this.curFlashCard.getAnswerType().equals(FlashCard.DATA_TYPE_IMAGE_JPEG))
		{
			// Non-link answers are rewritten in the card itself, on the background thread; updateCard
			// waits for it.
			this.curFlashCard.setAnswer(addBottomSpace("<html>" + this.curFlashCard.getAnswer() + "</html>"));
		}
		else if(this.curFlashCard.getAnswerType().equals(FlashCard.DATA_TYPE_TEXT_HTML))
		{
			this.curFlashCard.setAnswer(addBottomSpace("<html>" + this.curFlashCard.getAnswer() + "</html>"));
		}
		else if(this.curFlashCard.getAnswerType().equals(FlashCard.DATA_TYPE_TEXT_PLAIN))
		{
			this.curFlashCard.setAnswer(addBottomSpace("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:sans-serif;\" size=4>"
					+ this.curFlashCard.getAnswer() + "</td></tr></table></html>"));
		}
	}

	/**********************************************************************
	 * FlashCardAnimation, this allows us to implement the different view
	 * changes during the different stages of the rotation.
	 **********************************************************************/
	private void applyRotation(RelativeLayout fromRL, RelativeLayout toRL)
	{
		// Rotate from the shown side of the card to the other side
		FlashCardAnimation cardAnim = new FlashCardAnimation(this.fcRL, fromRL, toRL, null, null,null,null);
		// applyRotation is called on the FlashCardAnimation before the animation is started on
		// fcRL.
		cardAnim.applyRotation();
		this.fcRL.startAnimation(cardAnim);
	}

	/**********************************************************************
	 * Displays the Flash card record data.
	 **********************************************************************/
	private void setUpRecordHeader()
	{
		// display the selected category and deck title
		if (this.d != null)
		{
			if (this.catTV != null)
			{
				this.catTV.setVisibility(View.VISIBLE);
				this.catTV.setText(this.cat.getName());
			}

			String deckTitle = this.d.getName();		

			this.deckTitleRL.setVisibility(View.VISIBLE);
			if (this.deckTV instanceof TopTitleView)
				((TopTitleView)this.deckTV).setTitle(deckTitle);
			else
				this.deckTV.setText(deckTitle);

			this.deckProgressTV.setText("(" +  this.d.getProgress() + "%)");
		}
		else
		{
			if (this.catTV != null)
			{
				this.catTV.setVisibility(View.GONE);
			}    

			this.deckTitleRL.setVisibility(View.GONE);       
		}
	}

	/**********************************************************************
	 * Add space at the bottom of the record to account for the overlay of
	 * the notes.
	 **********************************************************************/
	private String addBottomSpace(String content)
	{
		// Adds five line breaks before the last </body>, or else before the last </html>, so the
		// end of the answer is not hidden behind the notes overlay. Content without notes, or
		// without either tag, is returned unchanged.
		int loc;

		// no notes overlay, so no space needed
		if(this.notes == null)
			return content;

		// if we have found the </body> then stick space in before this
		loc = content.lastIndexOf("</body>");
		if(loc != -1)
			return content.substring(0, loc) + "<br><br><br><br><br>" + content.substring(loc);

		// else look for the </html> and stick space in before this
		loc = content.lastIndexOf("</html>");
		if(loc != -1)
			return content.substring(0, loc) + "<br><br><br><br><br>" + content.substring(loc);

		// neither tag found, leave the content as it is
		return content;
	}

	public GraspCategory getCategory()
	{
		return this.cat;
	}

	public int getDeckId()
	{
		// Throws if no deck has been set.
		return this.d.getID();
	}

	public void requestFocus()
	{
		vg.requestFocus();
	}


	/**********************************************************************
	* 
    * Called on a fling; a long horizontal fling presses the got it wrong
    * or got it right button.
    *	 
	**********************************************************************/
	
	public boolean onFling(MotionEvent startMotionEvent, MotionEvent endMotionEvent, float velocityX, float velocityY) 
	{
		// get the actual movement
		if (Math.abs(startMotionEvent.getX() - endMotionEvent.getX()) > 200)	
		{
		    // swipe to left
			if (velocityX < -1000 )
			{
				// Pressing the button runs the same path as a tap, including its animation.
				ImageButton wrongButton =  ((ImageButton)vg.findViewById(R.id.grasp_got_it_wrong_b)); 
				wrongButton.performClick();
			}
			else if (velocityX > 1000)	// swipe to right
			{
				ImageButton rightButton = ((ImageButton)vg.findViewById(R.id.grasp_got_it_right_b)); 
				rightButton.performClick();
			}
		}

		return false;
	}

	
	/**********************************************************************
	 * 
     * This is called on every touch down event. When this occurs, at least today, there will eventually be a call to onShowPress(android.view.MotionEvent) 
     * if no movement occurs, then to onLongPress(android.view.MotionEvent) if the touch is not lifted and no movement occurs. If the touch is lifted, then 
     * onSingleTapUp(android.view.MotionEvent) will go to, which is a golden opportunity to perform some action, since this alone is not called in any other situation. 
     *
	**********************************************************************/
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	
	/**********************************************************************
	 * 
     * This is called on a long press; nothing is done here.
     * 
    *******************************************************************/
	
	public void onLongPress(MotionEvent e) 
	{

	}

	/*******************************************************************
	 * 
     * This is called repetitively while the screen is being touched and at least a minimum amount of movement has occurred. 
     * 
	**********************************************************************/
	public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) 
	{
		return false;
	}

	
	/*******************************************************************
	*
	* This is called when the user touches the screen without moving much and there can either still be movement or be 
    * lifted of screen. It can be used to show some user-feedback.
    *  
	**********************************************************************/
	
	public void onShowPress(MotionEvent e) 
	{

	}

	/*******************************************************************
	 * 
     * This is called when a tap is lifted off the screen.
     * 
	**********************************************************************/
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	/*******************************************************************
	 * wrong button listener - animate the flash-card
	 * falling off left hand side
	 **********************************************************************/

	private View.OnClickListener wrongOCL = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// check that if flashcards have actually been set up yet
			// if not then we cant animate, so just give the user
			// the next card without any animation
			if(vg == null || fcRL == null)
			{
				updateCard(false, false, true);
				return;
			}

			//  Slide off sreen and drop list animation
			AnimationSet animation = new AnimationSet(true);

			// fade out and slide off to the left
			Animation anim = new AlphaAnimation(1f,0f);
			anim.setDuration(300);
			animation.addAnimation(anim);

			anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(300);
			animation.addAnimation(anim);

			// set an animation listener to trigger the next card
			// + the card flashing
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				// The next card is requested only when the slide-out ends, so the new card's
				// fade-in does not overlap the old card's exit.
				public void onAnimationEnd(Animation animation)
				{
					// get updated with next card
					updateCard(false, false, true);
				}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationStart(Animation animation){}
			});	   	

			// start the animation
			fcRL.startAnimation(animation);
			
			//  Go the fading red animation
			final View redV = vg.findViewById(R.id.grasp_wrong_gradient_v);
			AlphaAnimation fadeAnim = new AlphaAnimation(1f,0f);
			fadeAnim.setDuration(300);
			fadeAnim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation anim)
				{
					redV.setVisibility(View.VISIBLE);
				}

				public void onAnimationEnd(Animation anim){redV.setVisibility(View.GONE);}

				public void onAnimationRepeat(Animation arg0){}
			});
			redV.startAnimation(fadeAnim);
		}
	};

	/**********************************************************************
	 * Right button listener - tells the card-box that the card was answered correctlt
	 * and animate the flash-card off the right hand side
	 **********************************************************************/
	private View.OnClickListener rightOCL = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// check that if flashcards have actually been set up yet
			// if not then we cant animate, so just give the user
			// the next card without any animation
			if(vg == null || fcRL == null)
			{
				// gotRight=true tells the card box the card just shown was answered correctly.
				updateCard(false, true, true);
				return;
			}
			
			//  Slide off sreen and drop list animation
			AnimationSet animation = new AnimationSet(true);

			// fade out and slide off to the right
			Animation anim = new AlphaAnimation(1f,0f);
			anim.setDuration(300);
			animation.addAnimation(anim);

			anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(300);
			animation.addAnimation(anim);

			// set an animation listener to trigger the next card
			// + the card flashing
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					// get updated with next card
					updateCard(false, true, true);
				}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationStart(Animation animation){}
			});	   	

			// start the animation
			fcRL.startAnimation(animation);
			
			//  Go the fading green (success) animation
			final View greenV = vg.findViewById(R.id.grasp_right_gradient_v);
			AlphaAnimation fadeAnim = new AlphaAnimation(1f,0f);
			fadeAnim.setDuration(300);
			fadeAnim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation anim)
				{
					greenV.setVisibility(View.VISIBLE);
				}

				public void onAnimationEnd(Animation anim){greenV.setVisibility(View.GONE);}

				public void onAnimationRepeat(Animation arg0){}
			});
			greenV.startAnimation(fadeAnim);
		}
	};

	/**********************************************************************
	 *  OnClick listeners for turning the flascard over from the questio to answer.
	 **********************************************************************/
	private final View.OnClickListener turnToAnswerOCL	 =	new View.OnClickListener()
	{
		public void onClick(View view)
		{
			updateCard(true, false, false);
		}
	};


	/**********************************************************************
	 * Turn to Question view - the ON-click-listener - listens for flipping
	 * the card back to the question view
	 **********************************************************************/
	private final View.OnClickListener turnToQuestionOCL	   =	new View.OnClickListener()
	{
		public void onClick(View view)
		{
			updateCard(false, false, false);
		}
	};
	
	// global OnClickListener for turning the card over back and forth
	private View.OnClickListener currentTurnOverOCL = turnToAnswerOCL;

	/**********************************************************************
	* Reset button listener - reset button on the done studying
	* panel
	**********************************************************************/
	private final View.OnClickListener resetOCL = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// Tell the card-box to reset the card set for this deck
			cb.resetCardbox(d.getID());

			// Get the card-box to bring back the first record of the deck
			updateCard(false, false, true);
		}
	};
}
