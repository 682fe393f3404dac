/*
 * Builds a sliding side panel that holds one index view, chosen by the type of the Category it is
 * given, and slides that view in or out with a TranslateAnimation. The constructor builds two
 * parts: the content container, whose visibility is the open state, and a shadow area where any
 * touch closes the panel. setContent then swaps or reuses the view inside the container. setOpen,
 * initChange, the touch listener and the gesture listener all move a small State machine and post
 * the startAnimation runnable, which derives start, end and duration from the cached content size
 * and any drag offset. animationListener disables the index view while the slide runs, and a timer
 * message later re-enables it and returns the state to READY, which every new open or close needs;
 * in landscape the panel is kept open.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.dif.DIFDrugsView;
import com.quanetix.android.dif.DIFView;
import com.quanetix.android.notes.NotesActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A generic panel that can be animated open or closed.
 */
public class IndexPanel extends LinearLayout 
{		
		public static final String TAG = "IndexPanel";
		
		/**
		 * Multiplied by the screen's densityDpi to give the content width in pixels, e.g. 2 × 240
		 * dpi = 480 px.
		 */
		public static final int WIDTH_IN_INCHES = 2;
		
	 private RelativeLayout mHandle;

   /**
    * Milliseconds for a slide across the full content size; startAnimation scales it by the
    * distance actually travelled.
    */
   private int mDuration;

   /**
    * Ordinal of the ThumbPlacement edge the panel slides from; the constructor fixes it to left.
    */
   private int mPosition;

   /**
    * When true, an animation started by a fling uses a linear interpolator and a duration taken
    * from the fling velocity.
    */
   private boolean mLinearFlying;

   /**
    * Fraction of the parent's width or height that onMeasure gives the panel while the content is
    * visible.
    */
   private float mWeight;

   /**
    * Holds the current index view; its visibility is what isOpen reports.
    */
   private RelativeLayout mContent;

   /**
    * Current step of the slide state machine; setOpen and initChange act only in READY.
    */
   private State mState;

   /**
    * Cached in onLayout; startAnimation, dispatchDraw and onScroll use it as the full slide
    * distance on the horizontal axis.
    */
   private int mContentWidth;

   private int mContentHeight;

   /**
    * 1 for top/bottom placement, 0 for left/right, matching LinearLayout's VERTICAL and HORIZONTAL
    * constants passed to setOrientation.
    */
   private int mOrientation;

   /**
    * Easing used for every animation except a linear fling.
    */
   private Interpolator mInterpolator;

   private PanelOnGestureListener mGestureListener;

   private GestureDetector mGestureDetector;

   /**
    * Drag offset clamped by onScroll; dispatchDraw applies it while TRACKING or FLYING, and
    * startAnimation uses it as the start of the snap.
    */
   private float mTrackX;

   private float mTrackY;

   /**
    * Fling speed along the panel's axis, in pixels per second as GestureDetector reports it; its
    * sign picks opening or closing.
    */
   private float mVelocity;

   /**
    * True while the current animation closes the panel; read by dispatchDraw, startAnimation and
    * animationListener.
    */
   private boolean mIsShrinking;
   
   /**
    * Set when the parent is a FrameLayout, so the touch and click listeners raise the panel above
    * its siblings.
    */
   private boolean mBringToFront;
   
   private UBActivity activity;
   /**
    * Handlers are kept so setContent can hand them to whichever index view it builds.
    */
   private Handler indexItemHandler;
   private Handler journalItemHandler;
   private Handler favRecClickHandler;
   private Handler medlineClickHandler;
   private Handler unfavoriteHandler;
   private Handler miscHandler;
   
   private Handler updateActionBarHandler;
   private Category category;
   
   /**
    * Non-null only while the favorites/history/notes view is installed; initFAHFV and updateNotes
    * work through it.
    */
   private FavsAndHistoryFullView fahfv = null;
   
   /**
    * Fills the space beside the content; configChanged hides it in landscape.
    */
   private RelativeLayout handleAndShadowRL;

   /**
    * Full-size touch area beside the content; it is shown and hidden together with the content.
    */
   private RelativeLayout shadowRL;
   /**
    * Layout supplied by the caller that is shown and hidden with the shadow area; may be null, so
    * every use checks for that first.
    */
   private RelativeLayout recordBlack;
   private DIFDrugsView difDrugsView;
   /**
    * While true, setOpen refuses to close and the end of any animation shows the content again.
    */
   private boolean isLandscape = false;
   
		private ImageView handleArrow;
		
   /**
    * Created only for a SectionsIndexCategory; updateSection forwards page changes to it.
    */
   public SectionsIndexView siv;
  
   /**
    * The view currently placed in mContent; its runtime type decides whether setContent reuses or
    * replaces it.
    */
   private ViewGroup indexView;
   
   private DIFView difView;

   /**
    * Simple constructor to use when creating a view from code.
    * 
    * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
    */
   public IndexPanel(Context context) 
   {
      // Only the LinearLayout itself is constructed here; no children, handlers or state of the
      // panel are set up.
      super(context);
   }

   public IndexPanel(UBActivity activity, ViewGroup vg)
	{
		// As with the Context constructor, none of the panel's children or state are built.
		super(activity);
		
	}

   /**
	 * Creates an IndexPanel
	 * @param indexItemHandler 
	 * @param unfavoriteHandler 
	 */
   public IndexPanel(Category category, UBActivity activity,
			Handler indexItemHandler, Handler journalItemHandler, Handler favRecClickHandler, Handler medlineClickHandler, Handler unfavoriteHandler, Handler miscHandler, FavsAndHistoryView.ViewAllClickType vtp, RelativeLayout recordBlack, Handler updateActionBarHandler
				,DIFView difView)
	{
		super(activity);
		
		this.favRecClickHandler = favRecClickHandler;
		this.medlineClickHandler = medlineClickHandler;
		this.unfavoriteHandler = unfavoriteHandler;
		
		this.category = category;
		this.activity = activity;
		
		this.indexItemHandler = indexItemHandler;
		this.journalItemHandler = journalItemHandler;
		
		// handler for the misc categories, e.g. GraspCategory
		this.miscHandler = miscHandler;
		
		this.recordBlack = recordBlack;
		
		this.updateActionBarHandler = updateActionBarHandler;
		
		this.difView = difView;
		
		// A full-width slide takes 1000 ms; shorter distances get a proportional share.
		this.mDuration = 1000;
		this.mPosition = ThumbPlacement.left.ordinal();
		this.mLinearFlying = false;
		this.mWeight = 75.0F;
		
		// Only weights from 0 to 1 are kept; any other value becomes 0, which turns off the
		// proportional sizing in onMeasure and the fill-parent step below.
		if ((this.mWeight < 0) || (this.mWeight > 1.0F)) 
		{
			this.mWeight = 0.0F;
		}
		
		// With the left placement set above this yields 0, a horizontal layout.
		this.mOrientation = ((this.mPosition == ThumbPlacement.top.ordinal()) || (this.mPosition == ThumbPlacement.bottom.ordinal())) ? 1 : 0;
		setOrientation(this.mOrientation);
		
		// READY lets the first setOpen, including the one configChanged may make below, take
		// effect.
		this.mState = State.READY;
		
		this.mGestureListener = new PanelOnGestureListener();
		this.mGestureDetector = new GestureDetector(this.mGestureListener);
		// With long press off, a finger held still before dragging still produces scroll events
		// instead of ending in onLongPress.
		this.mGestureDetector.setIsLongpressEnabled(false);
		
		setBaselineAligned(false);
		
		// Exponential ease-out: the slide starts fast and slows near its end.
		this.setInterpolator(new ExpoInterpolator(Type.OUT));

		// mContent must exist before setContent, because setContent adds the chosen index view to
		// it. this.category already equals category here and indexView is still null, so every
		// branch that tests either one inserts a new view.
		mContent = new RelativeLayout(activity);
		setContent(category,vtp,null);

		/******************************************************************************************************************************
		 * Build a relative layout holding the shadow strip and the touch area that closes the panel.
		 */
		
		DisplayMetrics deetz = UBActivity.getDisplayMetrics(activity);
		
		// Content width is WIDTH_IN_INCHES × densityDpi, e.g. 2 × 160 = 320 px, at full parent
		// height.
		LinearLayout.LayoutParams LLPARAMS = new LinearLayout.LayoutParams(WIDTH_IN_INCHES * deetz.densityDpi, LayoutParams.FILL_PARENT);
		
		handleAndShadowRL = new RelativeLayout(activity);
		FrameLayout shadowLF = new FrameLayout(activity);
		shadowLF.setBackgroundColor(Color.argb(255, 121, 121, 121));
		
		// A 2 px wide strip on the handle area's left side, which with left placement is the edge
		// touching the content.
		RelativeLayout.LayoutParams shadowLP = new RelativeLayout.LayoutParams(2, RelativeLayout.LayoutParams.FILL_PARENT);
		shadowLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams thumbLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		thumbLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		thumbLP.addRule(RelativeLayout.CENTER_VERTICAL);

		shadowRL = new RelativeLayout(activity);
		shadowRL.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Closes with animation; setOpen ignores this in landscape or when the panel is
				// not READY, and returning false leaves the touch unconsumed.
				IndexPanel.this.setOpen(false, true);
				return false;
			}
		});
		
		// shadowRL is added first, so the gray strip added after it is drawn on top.
		handleAndShadowRL.addView(shadowRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		handleAndShadowRL.addView(shadowLF, shadowLP);	//shadow
		
		removeAllViews();
		// For top or left placement the content goes first so it sits against the edge it slides
		// from, and the handle area takes the rest.
		if(mPosition == ThumbPlacement.top.ordinal()
			||mPosition == ThumbPlacement.left.ordinal())
		{
			this.addView(this.mContent,LLPARAMS);
			this.addView(handleAndShadowRL,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		else
		{
			this.addView(handleAndShadowRL,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			this.addView(this.mContent,LLPARAMS);
		}
		
		
		// A clickable view consumes the touches it receives, so taps inside the content are not
		// passed on to the views behind the panel.
		mContent.setClickable(true);
		
		// The panel starts closed, because isOpen reads this visibility.
		mContent.setVisibility(View.GONE);
		shadowRL.setVisibility(View.GONE);
		if(this.recordBlack!=null)
			this.recordBlack.setVisibility(View.GONE);

		//handle orientation
		if (mWeight > 0.0F) 
		{
			ViewGroup.LayoutParams lp = this.mContent.getLayoutParams();

			if (this.mOrientation == 1)
			{
				lp.height = LayoutParams.FILL_PARENT;
			}
			else
			{
				lp.width = LayoutParams.FILL_PARENT;
			}

			this.mContent.setLayoutParams(lp);
		}	
		
		// Runs last, once every child exists, so a landscape start opens the panel at once.
		this.configChanged(activity);
		
   }
   
   public void configChanged(Activity a){
	   // In landscape the handle and shadow area is hidden and the panel is opened without
	   // animation. setOpen has effect only if the state is READY and the panel is closed. The
	   // state is forced back to READY afterwards, even if a slide was underway.
	   isLandscape = UBActivity.isLandscape(a);
	   handleAndShadowRL.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
	   if (isLandscape){
		   setOpen(true, false);   
	   }
	   mState = State.READY;
   }
	
	/**
	 * Sets the left or top card to the given category's card
	 * @param category 
	 * @return true if a new card was inserted/updated, false if it was just updated
	 */
	public boolean setContent(Category category, FavsAndHistoryView.ViewAllClickType vtp, Handler categoryHandler){
		// A null category changes nothing and returns false.
		if (category != null) {
			
			boolean insertNewIndexView;
			
			// An existing JournalsView is reused; fahfv is cleared because the favorites view is
			// no longer installed.
			if (category instanceof JournalCategory){
				insertNewIndexView = !(this.indexView != null && this.indexView instanceof JournalsView);
				if (insertNewIndexView){
					this.indexView = new JournalsView(activity, (JournalCategory) category, journalItemHandler, null, null);
					this.indexView.setBackgroundColor(Color.WHITE);
				}
				fahfv = null;
			} else if (category instanceof GraspCategory){
				insertNewIndexView = !(this.indexView != null && this.indexView instanceof GraspDecksView);
				if (insertNewIndexView){
					this.indexView = new GraspDecksView(activity, (GraspCategory)category, miscHandler, null);
				}
			} else if (category instanceof FavoritesCategory || category instanceof HistoryCategory || category instanceof NotesCategory) {											
				// Favorites, History and Notes share one view, rebuilt only when the previous
				// category was none of the three. For example, switching from Favorites to History
				// keeps fahfv and goes to the update path below.
				insertNewIndexView = this.indexView == null || !(this.category instanceof FavoritesCategory || this.category instanceof HistoryCategory || this.category instanceof NotesCategory );
				if (insertNewIndexView) {

					this.indexView = new RelativeLayout(activity);
					this.indexView.setBackgroundColor(Color.WHITE);
					HashMap<FavsAndHistoryView.CallbackType, Handler> handlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
					handlers.put(FavsAndHistoryView.CallbackType.rec_click, favRecClickHandler);
					handlers.put(FavsAndHistoryView.CallbackType.medline_click, medlineClickHandler);
					// The exit callback finishes the hosting activity.
					handlers.put(FavsAndHistoryView.CallbackType.exit, new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							activity.finish();
							return false;
						}
					})); 

					fahfv = new FavsAndHistoryFullView(activity, (RelativeLayout)this.indexView, handlers, vtp);
					
					// These dialog handlers are built from fahfv, so they are added after it is
					// constructed and before initialize runs.
					handlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, FavoritesActivity.getFavPopupDialogHandler(activity, fahfv,unfavoriteHandler));
					handlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(activity, fahfv,null));
					handlers.put(FavsAndHistoryView.CallbackType.clear_favs, FavoritesActivity.getClearFavsDialogHandler(activity, fahfv,unfavoriteHandler));
					handlers.put(FavsAndHistoryView.CallbackType.clear_history, FavoritesActivity.getClearHistoryDialogHandler(activity, fahfv,null));
								
					fahfv.initialize(activity, vtp);
				} 
			}
			else if (category instanceof MedlineCategory) {
				// Medline never installs a view of its own; the update path below touches only an
				// IndexView.
				insertNewIndexView = false; 
			} else if (category instanceof DrugInteractionsCategory){
			
				insertNewIndexView = !(this.indexView != null && this.indexView instanceof DIFView);
				if (insertNewIndexView) {
					// The DIF view (or an empty layout when difView is null) is installed.
					this.category = category;
					if (difView==null){
						indexView = new RelativeLayout(activity);
						return true;
					} else {
						indexView = difView;
					}
				}
				else{
					Log.i("TTT","NOT insertNewIndexView for DIF");
				}
			} 
			else if(category instanceof SectionsIndexCategory){
				// A new SectionsIndexView is added on top of the container's current children each
				// time; indexView and category stay unchanged, and removeSectionsView takes it out
				// again.
				siv = new SectionsIndexView(activity, activity, ((SectionsIndexCategory)category).getAdapter(), categoryHandler,(ContentCategory)category, updateSectionsIndexHandler);
				this.mContent.addView(siv);
				return true;
			}
			else {

				// Any other category is cast to ContentCategory, so it must be one. An existing
				// IndexView is reused.
				insertNewIndexView = !(this.indexView != null && this.indexView instanceof IndexView);
				Log.i("ub", "isIndexView: " + (this.indexView instanceof IndexView) +", insertNewIndexView: " + insertNewIndexView);
				if (insertNewIndexView) {
					// Create a new indexView
					this.indexView = new IndexView(activity, (ContentCategory) category, indexItemHandler, updateActionBarHandler);

				}
				
				fahfv = null;
			}
			
			
			// Replaces everything in the container with the new view, stretched to fill it, and
			// records the category.
			if (insertNewIndexView) {
				//clear out old view
				this.mContent.removeAllViews();
				this.mContent.addView(this.indexView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT) );
				this.category = category;
				return true;
			} else {
				// A reused IndexView is updated only when the category name differs; the same name
				// again leaves the view as is.
				if(!this.category.getName().equals(category.getName()))
				{
					if(this.indexView instanceof IndexView && category instanceof ContentCategory)
						((IndexView) this.indexView).update((ContentCategory)category);
				}
				this.category = category;

				return false;
			}
		}
		
		return false;
	}
	
	public Category getCategory(){
		return this.category;
	}
	
	
	/**
	 * Every "page" substring is stripped first, e.g. "page12" becomes "12"; a
	 * NumberFormatException from the section view is logged and ignored.
	 */
	public void updateSection(String s){
		if(siv!=null){
			try{
				s = s.replaceAll("page", "");
				siv.updateView(s);
				
			}catch(NumberFormatException nfe){
				Log.e(TAG,""+nfe.getMessage());
			}
		}
	}
	 
	/**
	 * Sets up favorites/history once initialization of activity has completed.
	 */
	public void initFAHFV(){
		// fahfv exists only while favorites/history/notes is shown; otherwise an IndexView
		// refreshes its own favorites and history.
		if (fahfv!=null){
			fahfv.initialize(activity, null, true);
		} else if (indexView instanceof IndexView){
			((IndexView)indexView).updateFavsAndHistory();
		}
	}
	
	 /**
	 * Go back if necessary, return true if did go back
	 */
	public boolean goBack(){
		 // Tries the IndexView's back history, then the InteractionsView's; false tells the caller
		 // that nothing was undone here.
		 if (indexView!=null){
			if (indexView instanceof IndexView && ((IndexView)indexView).canGoBack()){
				((IndexView)indexView).goBack();
				return true;
			}
			else if (indexView instanceof InteractionsView && ((InteractionsView)indexView).canGoBack()){
				((InteractionsView)indexView).goBack();
				return true;
			}
		 } 		
			
		 return false;
	 }
	 
	 public boolean canGoBack(){
		 // Checks only an IndexView.
		 if (indexView!=null){
			if (indexView instanceof IndexView){
				return ((IndexView)indexView).canGoBack();
			}
		 } 		
		 return false; 
	 }
	 
	public void updateDeck(int i) {
		if (indexView!=null && indexView instanceof GraspDecksView)
			((GraspDecksView) indexView).updateDeck(i);
	}
	
	   public View getHandle()
	   {
	      return this.mHandle;
	   }

	   public View getContent()
	   {
	      return this.mContent;
	   }
	   
	   public void setInterpolator(Interpolator i)
	   {
	      this.mInterpolator = i;
	   }

	   /**
	    * Returns true only when a change of state was started: it needs READY and a target
	    * different from isOpen(), e.g. setOpen(true, …) on an open panel returns false. When
	    * opening with animation, the content is made visible first so dispatchDraw can draw it
	    * shifted off-screen until the slide begins.
	    */
	   public boolean setOpen(boolean open, boolean animate)
	   {
		   // the panel always stays open in landscape
		   if ((!open) && isLandscape)
			   return false; 
			   
		   
		   if ((this.mState == State.READY) && (isOpen() ^ open))
	      {
	         this.mIsShrinking = (!open);

	         if (animate)
	         {
	            this.mState = State.ABOUT_TO_ANIMATE;

	            if (!this.mIsShrinking) 
	            {
	               this.mContent.setVisibility(View.VISIBLE);	            
			         this.shadowRL.setVisibility(View.VISIBLE);
	               if(recordBlack!=null){
	            	   recordBlack.setVisibility(View.VISIBLE);
	               }
	            }

	            // Posting runs the slide after the current pass, once onLayout has cached the
	            // content size that startAnimation measures distances with.
	            post(this.startAnimation);				
	         }
	         else
	         {
	            this.mContent.setVisibility(open ? View.VISIBLE : View.GONE);
		         this.shadowRL.setVisibility(open ? View.VISIBLE : View.GONE);
               if(recordBlack!=null){
            	   recordBlack.setVisibility(open ? View.VISIBLE : View.GONE);
               }
	            // Without animation the visibility changes apply at once and the state stays
	            // READY.
	            postProcess();
	         }

	         return true;
	      }

	      return false;
	   }

	   public boolean isOpen()
	   {
	      return this.mContent.getVisibility() == View.VISIBLE;
	   }

	   public EditText getJumpToET() {
		   if (indexView!=null){
			   if (indexView instanceof IndexView)
				 return ((IndexView)indexView).getCurJumpToEditText();
			   else if (indexView instanceof InteractionsView)
				   return ((InteractionsView)indexView).getCurJumpToEditText();
		   }
			return null;
	}

	
	   protected void onFinishInflate()
	   {
		   super.onFinishInflate();
	   }

	   /**
	    * Bringing the panel to the front is only needed when a FrameLayout stacks it over
	    * siblings.
	    */
	   protected void onAttachedToWindow()
	   {
	      super.onAttachedToWindow(); 
	      ViewParent vp = this.getParent();
	      if(vp!=null && vp instanceof FrameLayout){
	    	  this.mBringToFront = true;
	      }
	   }

	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	   {
	      // With a weight of 0.75 and a parent 1000 px wide the panel would be measured at exactly
	      // 750 px.
	      if ((this.mWeight > 0.0F) && (this.mContent.getVisibility() == View.VISIBLE)) 
	      {
	         // The parent's size comes from its last layout, so it is 0 before the parent has been
	         // laid out.
	         View parent = (View)getParent();

	         if (parent != null) 
	         {
	            if (this.mOrientation == 1) 
	            {
	               int height = parent.getHeight();
	               heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * this.mWeight), MeasureSpec.EXACTLY);
	            }
	            else
	            {
	               int width = parent.getWidth();
	               widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width * this.mWeight), MeasureSpec.EXACTLY);	               
	            }
	         }
	      }

	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   }

	   protected void onLayout(boolean changed, int l, int t, int r, int b)
	   {
	      super.onLayout(changed, l, t, r, b);

	      // The sizes measured here are the full slide distances used by dispatchDraw,
	      // startAnimation and onScroll.
	      this.mContentWidth = this.mContent.getWidth();
	      this.mContentHeight = this.mContent.getHeight();
	   }

	   protected void dispatchDraw(Canvas canvas)
	   {
	      // Before an opening slide starts, the whole panel is drawn shifted by one content size
	      // toward the hidden side, e.g. width 480 with left placement translates by -480, so no
	      // frame shows it already open.
	      if ((this.mState == State.ABOUT_TO_ANIMATE) && (!this.mIsShrinking)) 
	      {
	         int dx = this.mOrientation == 1 ? 
	        		 this.mContentHeight : this.mContentWidth;

	         if ((this.mPosition == ThumbPlacement.left.ordinal()) || (this.mPosition == ThumbPlacement.top.ordinal()))
	         {
	            dx = -dx;	             
	         }

	         if (this.mOrientation == 1) 
	         {
	            canvas.translate(0.0F, dx);	            
	         }
	         else
	         {
	            canvas.translate(dx, 0.0F);	            
	         }
	      }

	      if ((this.mState == State.TRACKING) || (this.mState == State.FLYING))
	      {
	         // While dragging or flinging, the panel follows the clamped drag offset.
	         canvas.translate(this.mTrackX, this.mTrackY);	         
	      }

	      super.dispatchDraw(canvas);
	   }

	   /**
	    * Clamps v into [min, max], e.g. v = -600, min = -480, max = 0 gives -480.
	    */
	   private float ensureRange(float v, int min, int max) 
	   {
	      return Math.min(Math.max(v, min), max);
	   }

	   /**
	    * Prepares the panel for an open/close animation; returns false if the panel is not ready.
	    */
	   public boolean initChange() 
	   {	   
		   if (mState != State.READY)
		   {
			   return false;			   
		   }
			   	     		   
	      // Any close or open request now waits until the enable message returns the state to
	      // READY.
	      this.mState = State.ABOUT_TO_ANIMATE;
	      // A visible panel will shrink, a hidden one is shown now so it can slide in.
	      this.mIsShrinking = this.mContent.getVisibility() == View.VISIBLE;

	      if (!this.mIsShrinking) 
	      {
	         this.mContent.setVisibility(View.VISIBLE);
	         showShadow();
	      }
		   return true;
	   }
	   
	   private void showShadow(){
		   // The touch area and recordBlack appear together with the content.
		   this.shadowRL.setVisibility(View.VISIBLE);
	            if(recordBlack!=null)
	            	recordBlack.setVisibility(View.VISIBLE);
	   }
	   private void hideShadow(){
		   this.shadowRL.setVisibility(View.GONE);
	            if(recordBlack!=null)
	            	recordBlack.setVisibility(View.GONE);
	
	   		}
	   private void pointHandleArrowIn(){
		   handleArrow.setImageResource(R.drawable.img_index_thumb_arrow_in);
	   }
	   private void pointHandleArrowOut(){
		   handleArrow.setImageResource(R.drawable.img_index_thumb_arrow_out);
	   }

	public void setRecordBlack(RelativeLayout recordBlack) {
		this.recordBlack = recordBlack;
	}

	/**
	 * Shows the shadow area and recordBlack whether or not the content is open.
	 */
	public void changedConfiguration(Configuration newConfig) {
		showShadow();
	} 

	public IndexView getIndexView() {
		if (indexView!=null && indexView instanceof IndexView){
			return (IndexView)indexView;
		}
		return null;
	}

	public void updateNotes() {
		if (fahfv!=null){
			fahfv.refreshNotes();
		}
	}

	public void removeSectionsView() {
		this.mContent.removeView(siv);
	}

   /**
    * Computes the slide along the panel's axis in pixels and starts it. In the vertical branch
    * position is the start and delta the end; the horizontal branch swaps those roles. For
    * example, a left panel 480 px wide opens from -480 to 0 and closes from 0 to -480.
    */
   Runnable startAnimation = new Runnable() 
   {
      public void run() 
      {
    	  // Clears any click listener on the index view before it moves.
    	  indexView.setOnClickListener(null);
         boolean linear = (IndexPanel.this.mState == State.FLYING) && (IndexPanel.this.mLinearFlying);
         if (IndexPanel.this.mState == State.FLYING) 
         {
      		// A fling decides direction: with left or top placement a positive velocity opens. For
      		// example, a left panel with velocity 900 gives true ^ true, so it opens, while -900
      		// gives true ^ false, so it closes.
      		IndexPanel.this.mIsShrinking = (IndexPanel.this.mPosition == ThumbPlacement.top.ordinal() || IndexPanel.this.mPosition == ThumbPlacement.left.ordinal()) ^ IndexPanel.this.mVelocity > 0.0F; 

         }
         
         int position;
         int positionHandle;
         int delta;
         TranslateAnimation anim;
         if (IndexPanel.this.mOrientation == 1)
         {
            position = IndexPanel.this.mContentHeight;

            // Opening starts one content height away, negative for top placement, and ends at 0;
            // closing goes the other way.
            if (!IndexPanel.this.mIsShrinking)
            {
               if (IndexPanel.this.mPosition == ThumbPlacement.top.ordinal())
               {
                  position = -position;
               }

               delta = 0;
            }
            else
            {
               if (IndexPanel.this.mPosition == ThumbPlacement.top.ordinal())
               {
                  position = -position;
               }

               delta = position;
               position = 0;
            }

            if (IndexPanel.this.mState == State.TRACKING)
            {
               // snap to whichever end is nearer to the dragged position
               if (Math.abs(IndexPanel.this.mTrackY - position) < Math.abs(IndexPanel.this.mTrackY - delta)) 
               {
                  IndexPanel.this.mIsShrinking = (!IndexPanel.this.mIsShrinking);

                  delta = position;
               }

               positionHandle = (int)IndexPanel.this.mTrackY;
            }
            else if (IndexPanel.this.mState == State.FLYING) 
            {
               positionHandle = (int)IndexPanel.this.mTrackY;
            }
            else
            {
               positionHandle = position;
            }

            if ((IndexPanel.this.mState == State.FLYING) && (linear))
            {
               // Distance over speed, in milliseconds: 300 px at 1500 px/s gives 200 ms, never
               // below MIN_FLY_DURATION.
               IndexPanel.this.calculatedDuration = (int)(Math.abs((delta - positionHandle) / IndexPanel.this.mVelocity) * 1000.0F);
               IndexPanel.this.calculatedDuration = Math.max(IndexPanel.this.calculatedDuration, MIN_FLY_DURATION); 
            }
            else
            {
               // Proportional share of mDuration, e.g. 150 px of a 600 px panel gives 250 ms.
               IndexPanel.this.calculatedDuration = Math.abs(delta - positionHandle) * IndexPanel.this.mDuration / IndexPanel.this.mContentHeight;
            }

            // TranslateAnimation takes fromX, toX, fromY, toY in pixels relative to the panel.
            anim = new TranslateAnimation(0.0F, 0.0F, positionHandle, delta);			  
         }
         else 
         {
            delta = IndexPanel.this.mContentWidth;

            if (!IndexPanel.this.mIsShrinking) 
            {
               if (IndexPanel.this.mPosition == ThumbPlacement.left.ordinal())
               {
                  delta = -delta;
               }

               position = 0;
            }
            else
            {
               if (IndexPanel.this.mPosition == ThumbPlacement.left.ordinal())
               {
                  delta = -delta;
               }

               position = delta;
               delta = 0;
            }	
            
            if (IndexPanel.this.mState == State.TRACKING) 
            {
               // snap to whichever end is nearer to the dragged position
               if (Math.abs(IndexPanel.this.mTrackX - delta) < Math.abs(IndexPanel.this.mTrackX - position))
               {
                  IndexPanel.this.mIsShrinking = (!IndexPanel.this.mIsShrinking);

                  position = delta;
               }

               delta = (int)IndexPanel.this.mTrackX;
            }
            else if (IndexPanel.this.mState == State.FLYING)
            {
               delta = (int)IndexPanel.this.mTrackX;
            }

            if ((IndexPanel.this.mState == State.FLYING) && (linear))
            {
               IndexPanel.this.calculatedDuration = (int)(Math.abs((position - delta) / IndexPanel.this.mVelocity) * 1000.0F);
               IndexPanel.this.calculatedDuration = Math.max(IndexPanel.this.calculatedDuration, MIN_FLY_DURATION);
            }
            else
            {
               // With a zero width the previous calculatedDuration is kept.
               if (IndexPanel.this.mContentWidth != 0)
               {
                  IndexPanel.this.calculatedDuration = Math.abs(position - delta) * IndexPanel.this.mDuration / IndexPanel.this.mContentWidth;
               }
            }

            anim = new TranslateAnimation((float)delta, (float)position, 0.0F, 0.0F);			   
         }			   
			   
         anim.setDuration(IndexPanel.this.calculatedDuration);
         // The listener moves the state to ANIMATING and, through a timer, back to READY.
         anim.setAnimationListener(IndexPanel.this.animationListener);
         // Lets the animation's fill-before setting take effect.
         anim.setFillEnabled(true);

         if ((IndexPanel.this.mState == State.FLYING) && (linear)) 
         {
            anim.setInterpolator(new LinearInterpolator());
         }
         else if (IndexPanel.this.mInterpolator != null)
         {
            anim.setInterpolator(IndexPanel.this.mInterpolator);
         }

         IndexPanel.this.startAnimation(anim);
      }
   };
   
   private Animation.AnimationListener animationListener = new Animation.AnimationListener() 
   {
      public void onAnimationStart(Animation animation)
      {
    	  // Holding the activity's lock keeps this block from interleaving with other code that
    	  // locks the same activity.
    	  synchronized(activity)
    	  {
	         IndexPanel.this.mState = State.ANIMATING;
	         
	         // When closing, the shadow and recordBlack disappear as soon as the slide starts,
	         // while the content stays visible until it ends.
	         if (IndexPanel.this.mIsShrinking)
	         {	        	 
	              hideShadow();        
	         }
	         // disable the index view while animating, re-enable it afterwards
	            Message messsageWait = new Message();
	            messsageWait.arg1 = 1;
	            // The index view is disabled now. The Timer thread posts the enable message after
	            // the animation's duration, at least 500 ms. The handler runs that message on the
	            // thread it was created on, where the state also becomes READY.
	            viewEnablingHandler.sendMessage(messsageWait);
	            new Timer().schedule(new TimerTask(){
	            	public void run() {
			            Message messsageWait = new Message();
			            messsageWait.arg1 = 0;
			            viewEnablingHandler.sendMessage(messsageWait);
	            }}, Math.max(calculatedDuration,500));
    	  }
      }
      
      public void onAnimationRepeat(Animation animation) 
      {

      }

      public void onAnimationEnd(Animation animation)
      {
            // A finished close hides the content. In landscape the content and shadow are shown
            // again, so the panel never stays closed.
            if (IndexPanel.this.mIsShrinking)
            {	 
            	IndexPanel.this.mContent.setVisibility(View.GONE);
            }
            IndexPanel.this.postProcess();               
            if (isLandscape){
                IndexPanel.this.mContent.setVisibility(View.VISIBLE);
                IndexPanel.this.showShadow();
            }
      }
   };  

   private void postProcess()
   {
   }

   /**
    * Turns scroll and fling callbacks into the drag offset and the fling velocity used by
    * startAnimation.
    */
   class PanelOnGestureListener implements GestureDetector.OnGestureListener 
   {
      float scrollX;
      float scrollY;

      /**
       * Called by touchListener to seed the accumulated scroll, so a drag on a closed panel starts
       * from the fully hidden offset.
       */
      public void setScroll(int initX, int initY)
      {
         this.scrollX = initX;
         this.scrollY = initY;
      }

      public boolean onDown(MotionEvent e)
      {
         // A new gesture resets the accumulated scroll. initChange does nothing unless the panel
         // is READY.
         this.scrollX = (this.scrollY = 0.0F);

         IndexPanel.this.initChange();  

         return true;
      }

      public void onShowPress(MotionEvent e)
      {
      }

      public boolean onSingleTapUp(MotionEvent e)
      {
         return false;
      }

      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {																									
         IndexPanel.this.mState = State.TRACKING;
     
         float dx = 0;
         float dy = 0;
         if (IndexPanel.this.mOrientation == 1) 
         {
            // GestureDetector reports the previous position minus the current one, so subtracting
            // adds up the finger's movement.
            this.scrollY -= distanceY; 

            if (IndexPanel.this.mPosition == ThumbPlacement.top.ordinal())
            {
               // A top panel may be dragged between -height and 0, a bottom panel between 0 and
               // height.
               dy = IndexPanel.this.ensureRange(this.scrollY, -IndexPanel.this.mContentHeight, 0);
            }
            else
            {
            	dy = IndexPanel.this.ensureRange(this.scrollY, 0, IndexPanel.this.mContentHeight);
            }
         }
         else 
         {
            this.scrollX -= distanceX; 

            if (IndexPanel.this.mPosition == ThumbPlacement.left.ordinal()) 
            {
               dx = IndexPanel.this.ensureRange(this.scrollX, -IndexPanel.this.mContentWidth, 0);
            }
            else
            {
            	dx = IndexPanel.this.ensureRange(this.scrollX, 0, IndexPanel.this.mContentWidth);
            }
         } 
            
         // Redraws only when the clamped offset actually changed.
         if ((dx != IndexPanel.this.mTrackX) || (dy != IndexPanel.this.mTrackY))
         {
            IndexPanel.this.mTrackX = dx;
            IndexPanel.this.mTrackY = dy;
            
            IndexPanel.this.invalidate();
         }
         
         return true;
      }

      public void onLongPress(MotionEvent e)
      {
      }

      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
         IndexPanel.this.mState = State.FLYING;
         
         // Only the velocity component along the panel's axis is kept.
         IndexPanel.this.mVelocity = IndexPanel.this.mOrientation == 1 ? velocityY : velocityX;
         IndexPanel.this.post(IndexPanel.this.startAnimation);

         return true;
      }
   }

   View.OnTouchListener touchListener = new OnTouchListener() 
   {
      private boolean setInitialPosition;

      int initX;
      int initY;

      public boolean onTouch(View v, MotionEvent event)
      {	   	   
    	  // Touches are ignored while an animation runs.
    	  if (IndexPanel.this.mState == State.ANIMATING)
	      {
	    	  return false;
	      }
    	  
         int action = event.getAction();

         if (action == MotionEvent.ACTION_DOWN) 
         {
			if (IndexPanel.this.mBringToFront)
				bringToFront();

            this.initX = (this.initY = 0);

            // A closed panel sets a unit offset toward its hidden side, -1 for left or top and +1
            // otherwise.
            if (IndexPanel.this.mContent.getVisibility() == View.GONE) 
            {
               if (IndexPanel.this.mOrientation == 1) 
               {
                  this.initY = (IndexPanel.this.mPosition != ThumbPlacement.top.ordinal() ? 1 : -1);				            		 
               }
               else
               {
                  this.initX = (IndexPanel.this.mPosition != ThumbPlacement.left.ordinal() ? 1 : -1);
               }
            }

            this.setInitialPosition = true;
         }
         else
         {
            if (this.setInitialPosition)
            {
               // On the first event after the press, the unit is scaled to the content size, e.g.
               // -1 × 480 = -480, and used to seed the scroll.
               this.initX *= IndexPanel.this.mContentWidth;
               this.initY *= IndexPanel.this.mContentHeight;	

               IndexPanel.this.mGestureListener.setScroll(this.initX, this.initY);

               this.setInitialPosition = false;

               this.initX = (-this.initX);
               this.initY = (-this.initY);
            }

            // Every later event is shifted by the negated seed before reaching the detector.
            event.offsetLocation(this.initX, this.initY);
         }

         if (!IndexPanel.this.mGestureDetector.onTouchEvent(event)) 
         {
            // An ACTION_UP the detector did not consume still snaps the panel open or shut from
            // the drag position.
            if (action == MotionEvent.ACTION_UP) 
            {               
               IndexPanel.this.post(IndexPanel.this.startAnimation);
            }
         }

         // Returning false leaves the event to the view's own handling.
         return false;
      }
   };
   
   public void notifyListModelChange() {
	   // Refreshes favorites/history first, then tells an IndexView that its list model changed.
	   initFAHFV();
	   if (indexView!=null && indexView instanceof IndexView)
		   ((IndexView)indexView).notifyListModelChange();
	}

	OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			if (IndexPanel.this.mBringToFront)
				bringToFront();
	            // Toggles the panel with animation only when initChange finds it READY.
	            if(IndexPanel.this.initChange()){
	            	IndexPanel.this.post(IndexPanel.this.startAnimation);
	            }
	         }
	};
	
	Handler viewEnablingHandler = new Handler(new Handler.Callback(){
		public boolean handleMessage(Message message) 
		{	
			// arg1 == 1 disables the index view; any other value re-enables it and returns the
			// state machine to READY.
			if(message.arg1 == 1)
			{
				//disable
				Log.i("ub", "disabling indexView");
				UBActivity.setViewEnabled(indexView, false, true);
			}
			else
			{
				//enable
				Log.i("ub", "enabling indexView");
				UBActivity.setViewEnabled(indexView, true, true);
				mState = State.READY;
			}
			
			return false;
		}
	});
	
	/**
	 * Initialized before the constructor body runs, so setContent can pass it to a
	 * SectionsIndexView during construction; msg.obj must be a String.
	 */
	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			String index = (String) msg.obj;
			updateSection(index);
			return false;
		}});
	
   /**
    * Set by startAnimation and kept between animations; also the timer delay for re-enabling the
    * index view.
    */
   private int calculatedDuration=500;

   /**
    * Lower bound in milliseconds for a linear fling, so a very fast fling still animates visibly.
    */
   private static final int MIN_FLY_DURATION = 20;


	/**
	 * Exponential easing curves. For OUT, 1 - 2^(-10x) at x = 0.5 gives 0.96875.
	 */
	private class ExpoInterpolator implements Interpolator{

		private Type type;
		
		public ExpoInterpolator(Type type){
			this.type = type;
		}
		
		@Override
		public float getInterpolation(float x) {
			if(type==Type.IN){
				return in(x);
			}else	
				if(type==Type.OUT){
				return out(x);
			}else
				if(type==Type.INOUT){
				return inout(x);
			}
			// A type other than the three yields 0, holding the animation at its start value.
			return 0;
		}
		
		private float in(float x){
			// 2^(10(x-1)) is clamped to exactly 0 at x = 0, where the formula alone would give
			// about 0.001.
			return (x==0) ? 0.0f : (float)Math.pow(2, 10 * (x-1));
		}
		private float out(float x){
			// Returns exactly 1 at the end, where the formula would stop at 1 - 2^-10.
			return (x>=1) ? 1.0f : (float)(-Math.pow(2, -10*x) + 1);
		}
		private float inout(float x){
			if (x==0) return 0;
	        if (x >= 1) return 1;
	        if ((x *= 2) < 1)
	            return (float) (0.5 * Math.pow(2, 10 * (x - 1)));
	        // For the second half, x is doubled then reduced by one, e.g. input 0.75 becomes 0.5,
	        // giving 0.5 × (2 - 2^-5) = 0.984375.
	        return (float) (0.5 * (-Math.pow(2, -10 * --x) + 2));
		}
	}

   /**
    * READY comes from the constructor, configChanged and the enable message; ABOUT_TO_ANIMATE from
    * setOpen and initChange; ANIMATING from onAnimationStart; TRACKING from onScroll; FLYING from
    * onFling.
    */
   private static enum State
   {
      ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING, FLYING;

      private State() 
      {
      }
   }
   
   /**
    * The panel stores and compares only these ordinals.
    */
   private static enum ThumbPlacement 
   {
      top, bottom, left, right;
   }

   /**
    * Selects which of ExpoInterpolator's curves getInterpolation applies.
    */
   public static enum Type{
		/**
		 * Indicates the interpolator will be used to ease in.
		 */
		IN, 
		/**
		 * Indicates the interpolator will be used to ease out.
		 */
		OUT, 
		/**
		 * Indicates the interpolator will be used to ease in and out.
		 */
		INOUT;	}
}
