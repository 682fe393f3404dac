/*
 * Shows one category's content, building the view that fits the category kind (journals, Grasp
 * decks or a content index) from the category passed in the launching intent. Web and
 * drug-interaction categories are handed to another activity instead, and this one finishes at
 * once. The views report taps through the Handler fields below, whose callbacks start record,
 * exam, study or medline screens, or set a go_home result and finish. Results from those screens
 * come back through onActivityResult, which unwinds the index to its root or refreshes decks or
 * journals before the superclass sees the result. The back key and the up and back menu items
 * first step back inside the view's own navigation and only then leave.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.GraspDecksView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.InteractionsView;
import com.quanetix.android.view.JournalsView;

public class IndexActivity extends UBActivity {
	/**
	 * Set once in onCreate from the intent extras and stays null if they are missing, in which
	 * case every instanceof check below fails and no view is built.
	 */
	private Category category = null;
	/**
	 * Holds a JournalsView, GraspDecksView or IndexView; the casts in the other methods rely on
	 * onCreate having paired it with the matching category kind.
	 */
	private ViewGroup indexView = null;
	private NavDrawer drawer;
	/**
	 * True from the first onRefresh until indexActivityPostCheckHandler runs, so further swipes
	 * during a sync start no second sync.
	 */
	private boolean isRefreshing = false;
	/**
	 * Passed to callOpenSync as its completion callback; stopping the spinner and clearing the
	 * flag here is what lets the next swipe sync again.
	 */
	private Handler indexActivityPostCheckHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			if (swipeLayout != null){
				swipeLayout.setRefreshing(false);
			}
			isRefreshing = false;
			return true;
		}
	});
	/**
	 * The message carries the record url in obj and a catind type in arg1; a null url is ignored.
	 */
	private Handler indexItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			String recUrl = (String)msg.obj;
			if (recUrl != null) {
				int catindType = msg.arg1;
				// The cast assumes a ContentCategory, which holds because only the IndexView built
				// for content categories is given this handler.
				IndexRecord record = new IndexRecord(new RecordUrl(recUrl), (ContentCategory)category);

				Intent intent = new Intent();
				Class<?> activity = RecordActivity.class;
				// A catind type of 2 opens ExamActivity instead of RecordActivity; every other type
				// opens RecordActivity.
				if (catindType == 2) // TODO - attach to msg
					activity = ExamActivity.class;
				intent.setClass(IndexActivity.this, activity);
				intent.putExtra(IntentExtraField.record.name(), record);
				startActivityForResult(intent, 0);
			}
			return false;
		}
	});
	private Handler favRecClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			Record record = (Record)msg.obj;
			if (record != null) {
				Intent intent = new Intent();
				intent.setClass(IndexActivity.this, RecordActivity.class);
				intent.putExtra(IntentExtraField.record.name(), record);
				startActivityForResult(intent, 0);
			}
			return false;
		}
	});
	private Handler medlineClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			MedlineDBSavable medline = (MedlineDBSavable)msg.obj;
			if (medline != null)
				UBActivity.openMedlineActivity(IndexActivity.this, new MedlineCategory(IndexActivity.this), medline);

			return false;
		}
	});
	private Handler journalItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			Journal journal = new Journal(msg.arg1, (ContentCategory)category, (String)msg.obj, 0);
			Intent intent = new Intent();
			intent.setClass(IndexActivity.this, RecordActivity.class);
			intent.putExtra(IntentExtraField.record.name(), journal);
			startActivityForResult(intent, 0);
			return false;
		}
	});
	/**
	 * Sends the deck id and category to the study screen; a deck_id it returns is used by
	 * onActivityResult to refresh just that deck.
	 */
	private Handler deckItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg)
		{
			Deck deck = (Deck)msg.obj;
			if (deck != null) {
				Intent intent = new Intent();
				intent.setClass(IndexActivity.this, GraspStudyActivity.class);
				intent.putExtra(IntentExtraField.deck_id.name(), deck.getID());
				intent.putExtra(IntentExtraField.category.name(), category);
				startActivityForResult(intent, 0);
			}
			return false;
		}
	});
	/**
	 * Hands the go_home extra to the caller with RESULT_FIRST_USER, the same result the
	 * home_button menu item sets. The extra's value is its own key name, because receivers only
	 * check that the string is present.
	 */
	private Handler goHomeHandler = new Handler(new Handler.Callback(){public boolean handleMessage(Message msg){
		Intent intent = new Intent();
		intent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
		setResult(RESULT_FIRST_USER, intent);
		finish();
		return false;
	}});
	/**
	 * A null title falls back to the category name. In single-channel mode the up indicator
	 * follows the view's depth: passing null restores the theme's default arrow while the index
	 * can go back, and the drawer icon is shown at the root.
	 */
	private Handler updateActionBarHandler = new Handler(new Handler.Callback(){public boolean handleMessage(Message msg){
		String message = (String)msg.obj;
		if (message != null){
			getSupportActionBar().setTitle(message);
		} else {
			getSupportActionBar().setTitle(category.getName());
		}
		if (UBActivity.isSingleChannel(getApplicationContext())) {
			if (((IndexView)indexView).canGoBack()) {
				getSupportActionBar().setHomeAsUpIndicator(null);
			} else {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
			}
		}
		return false;
	}});

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the extras are read so the up-button handling can reach its toggle
		// whichever category is shown.
		drawer = new NavDrawer(this.getApplicationContext());
		
		// Get the extras
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.category = (Category)extras.get(IntentExtraField.category.name());
			if (this.category != null) {
				getSupportActionBar().setTitle(this.category.getName());
				getTabMode();
				View.OnClickListener onSearchClick = new View.OnClickListener(){
					public void onClick(View v){
						Intent intent = new Intent();
						intent.setClass(IndexActivity.this, SearchActivity.class);
						startActivityForResult(intent, 0);
					}};
				if (category instanceof JournalCategory) {
					indexView = new JournalsView(this, (JournalCategory)this.category,
												 journalItemHandler, onSearchClick,
												 goHomeHandler);
				} else if (category instanceof WebCategory) {
					// Web categories open the url and finish before setContentView, so indexView
					// stays null for them.
					UBUrl.webLaunch(((WebCategory)category).getUrl(), this);
					finish();
					return;
				} else if (category instanceof DrugInteractionsCategory) {
					// Drug-interaction categories are shown by DIFActivity; this activity finishes
					// without building a view.
					Intent intent = new Intent(this, DIFActivity.class);
					intent.putExtra(IntentExtraField.dif_category.name(), this.category);
					startActivity(intent);
					finish();
					return;
				} else if (category instanceof GraspCategory) {
					indexView = new GraspDecksView(this, (GraspCategory)this.category,
												   deckItemHandler, onSearchClick);
				} else { // ContentCategory
					// Any category not matched above is assumed to be a ContentCategory.
					indexView = new IndexView(this, (ContentCategory)category, indexItemHandler, updateActionBarHandler);
				}
				setContentView(indexView);
				setUpActionBar();

				// The layout holding index_node_srl is found only if the chosen view includes it;
				// otherwise swipeLayout is left untouched and no refresh listener is set.
				SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.index_node_srl);
				if (swipeRefreshLayout != null) {
					swipeLayout = swipeRefreshLayout;
					swipeLayout.setOnRefreshListener(this);
				}

				// If caller supplied a node, direct us there
				int nodeId = extras.getInt(IntentExtraField.index_node.name(), -1);
				if (nodeId != -1 && indexView instanceof IndexView) {
					((IndexView)indexView).setIndexNode((ContentCategory)category, nodeId);
				}
				
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so favorites and history changed in a child screen show on return.
		if (indexView instanceof IndexView) {
			((IndexView)indexView).updateFavsAndHistory();
		}
	}

	@Override
	public void onRefresh() {
		// If the superclass reports an update still running (it shows a toast), the spinner is
		// stopped and no sync starts.
		if (this.isStillUpdatingWithToast(this)){
			swipeLayout.setRefreshing(false);
			return;
		}
        // Example: swipe twice before the callback arrives; the first call starts the sync and
        // sets the flag, the second finds the flag set and only sets it again.
        if (!isRefreshing) {
        	this.callOpenSync(true, indexActivityPostCheckHandler);
        }
        isRefreshing = true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back consumes the key while the view can step back; at its root the key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && indexView != null) {
			if ((indexView instanceof IndexView) && ((IndexView)indexView).canGoBack()) {
				((IndexView)indexView).goBack();
				return true;
			}else if((indexView instanceof InteractionsView) && ((InteractionsView)indexView).canGoBack()){
				((InteractionsView)indexView).goBack();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Update the various category icons for different starting config
		if (category instanceof JournalCategory) {
			((JournalsView)indexView).updateCatIconAndTitle(this);
		} else if (category instanceof DrugInteractionsCategory) {
			((InteractionsView)indexView).updateCatIcon();
		} else if (category instanceof GraspCategory) {
			// updateCatIcon here if needed
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UBAndroid uba = (UBAndroid)getApplication();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Set before the extras are checked, so it holds for every result in single-channel mode.
		if (isSingleChannel(this))
			UBActivity.comingBack = true; // only for single-user version
		
		Bundle extras = null;
		if (intent != null) extras = intent.getExtras();
		if (extras != null) {
			String goHomeKey = extras.getString(IntentExtraField.go_home.name());
			if (goHomeKey != null) {
				// In single-channel mode go_home resets the view to its root rather than leaving,
				// and the early return skips the list refresh and the superclass call. Otherwise
				// handling falls through to the code below.
				if (isSingleChannel(this)) {
					
					if (indexView != null) {
						if (indexView instanceof InteractionsView) {
							((InteractionsView)indexView).goBack();
						} else if (indexView instanceof IndexView) {
							((IndexView)indexView).goAllTheWayBack();
						}
					}
					return;
				}
			}

			// For Grasp, a returned deck id refreshes that single deck; without one, the decks may
			// be reloaded from the web. The superclass still sees the result, so a go_home from a
			// record opened in a card's answer goes on home.
			if (category instanceof GraspCategory) {
				// -1 means the child returned no deck id.
				int deckId = extras.getInt(IntentExtraField.deck_id.name(), -1);
				if (deckId != -1) {
					UBActivity.comingBack = true;
					((GraspDecksView)indexView).updateDeck(deckId);
				} else {
					boolean updateDecksFromWeb = extras.getBoolean(IntentExtraField.update_decks_from_web.name(), false);
					if (updateDecksFromWeb) {
						((GraspDecksView)indexView).updateDecksFromWeb(this, (GraspCategory)category);
					}
				}
			} else if (category instanceof JournalCategory) {
				boolean updateJournalsFromWeb = extras.getBoolean(IntentExtraField.update_journals_from_web.name(), false);
				if (updateJournalsFromWeb) {
					((JournalsView)indexView).updateJournalsFromWeb(this);
				}
			}
		}
		
		// Runs after any child returns so changes made there show in the list.
		if (indexView != null && indexView instanceof IndexView) {
			((IndexView)indexView).notifyListModelChange();
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The home button is shown only in multi-channel mode.
		if (!UBActivity.isSingleChannel(getApplicationContext())) {
			menu.findItem(R.id.home_button).setVisible(true);
		}
		if (category instanceof JournalCategory) {
			// The add/remove item appears only if a resource with extra "UAL" exists for this
			// journal name, the same lookup showAddRemoveJournalWeb needs to find its url.
			ResourceRec r = ResourceDB.getResourceDB(this).getResourceByExtra(this, category.getName(), "UAL");
			if (r != null)
				menu.findItem(R.id.action_add_remove_journal).setVisible(true);
		}

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		// Sets the same go_home result as goHomeHandler. finish() does not end this method, so the
		// analytics event is still logged.
		if (itemId == R.id.home_button) {
			Intent intent = new Intent();
			intent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, intent);
			finish();
			UBAndroid uba = (UBAndroid)getApplication();
			uba.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.home_btn, "", getClass().getSimpleName(), "");
	        return true;
	    } else if (itemId == android.R.id.home) {
	    	if (indexView != null) {
	    		if (indexView instanceof IndexView && ((IndexView)indexView).canGoBack()) {
	    			((IndexView)indexView).goBack();
	    			return true;
	    		} else if ((indexView instanceof InteractionsView) && ((InteractionsView)indexView).canGoBack()) {
	    			((InteractionsView)indexView).goBack();
					return true;
				}
	    		if (isSingleChannel(this.getApplicationContext())) {
	        		BadgeDrawerToggle drawerToggle = null;
	        		if (drawer == null) drawerToggle = null; 
	        		else drawerToggle = drawer.getToggle();
	        		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
	        			return true;
	        		}
	        		return true;
	        	} else {
	        		finish();
	        	}
	    	}
	    	
	    	return true;
		} else if (itemId == R.id.back_button) {
			if (indexView != null) {
				if (indexView instanceof IndexView && ((IndexView)indexView).canGoBack()) {
					((IndexView)indexView).goBack();
					return true;
				}else if((indexView instanceof InteractionsView) && ((InteractionsView)indexView).canGoBack()) {
					((InteractionsView)indexView).goBack();
					return true;
				}
			}
			return true;
		} else if (itemId == R.id.action_search) {
			showSearchDialog();
			return true;
		} else if (itemId == R.id.action_add_remove_journal) {
			showAddRemoveJournalWeb();
			return true;
		}
		
		// Item ids not handled above are treated as MenuType ordinals.
		MenuType menuType = MenuType.values()[item.getItemId()];
    	switch (menuType) {
    	case update_content:
    		callOpenSync();
    		break;
    	}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the same search screen as the views' search click listener.
	 */
	private void showSearchDialog() {
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		startActivityForResult(intent, 0);
	}
	
	private void showAddRemoveJournalWeb() {
		// The journal's name is the key for its resource lookup.
		String journalName = category.getName();
		ResourceRec r = ResourceDB.getResourceDB(this).getResourceByExtra(this, journalName, "UAL");
		if (r != null) {
			String url = r.getBlobAsString(); 
			String customerKey = PropsLoader.getProperties(this).getCustomerKey();
			// The resource's blob is a url template whose %id% placeholder is filled with the
			// customer key.
			url = url.replace("%id%", customerKey);
			// A connection type of -1 is treated as no connection, so a dialog is shown instead of
			// loading the page.
			if (UBActivity.getConnectionType(this) == -1) {
				UBActivity.getNoConnectionDialog(this).show();
			} else {
				// In tab mode the page opens in a dialog; otherwise WebActivity opens it for a
				// result.
				if (getTabMode()) {
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					InAppWebView inAppWebView = new InAppWebView(this, url);
					dialog.setContentView(inAppWebView.getView());
					dialog.setCanceledOnTouchOutside(true);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Closing the dialog reloads the journals from the web, so journals
							// added or removed on the page show up.
							JournalsView.updateJournalsFromWeb(IndexActivity.this);
						}
					});

					WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
					DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
					// Example: a 1200x1920 display gives min 1200 - 70 = 1130, so the dialog is a
					// 1130 by 1130 pixel square.
					int shortestSide = Math.min(dm.widthPixels, dm.heightPixels) - 70;

					wlp.gravity = Gravity.CENTER;

					wlp.width = shortestSide;
					wlp.height = shortestSide;

					wlp.dimAmount=0.5f;
					// Assigning the flags replaces any flags the window already had.
					wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
					dialog.getWindow().setAttributes(wlp);

					dialog.show();

				} else {
					Intent intent = new Intent();
					intent.putExtra(IntentExtraField.category.name(), this.category);
					intent.putExtra(IntentExtraField.url.name(), url);
					intent.setClass(this, WebActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		}
	}
}
