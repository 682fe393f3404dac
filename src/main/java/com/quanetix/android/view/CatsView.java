/*
 * Shows the app's category list as a pull-to-refresh container and keeps it in step with category
 * downloads and account syncs. In tablet mode it drives a horizontal RecyclerView through a
 * CatsHorizontalAdapter; otherwise it drives a ListView through a CategoryNonTabletMainListModel.
 * The constructor builds one of the two models and calls initCatDownloadStates, which may start
 * the update service. Messenger handlers receive the update and sync service messages, record
 * progress and completion in PropsLoader, reset cached singletons, and can restart the app when
 * only one category remains. The isSyncing and catsStillUpdating flags are shared between these
 * handlers.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.model.CatsHorizontalAdapter;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * The Categories Listview in the Main Activity.
 */
public class CatsView extends SwipeRefreshLayout {
	
	/**
	 * Only initPhone changes this, so in tablet mode it keeps its default of true.
	 */
	private boolean hasContent = true;
	/**
	 * The constructor creates either clm or cha, depending on tab mode, and leaves the other null;
	 * that is why later methods check for null.
	 */
	private CategoryNonTabletMainListModel clm = null;
	private CatsHorizontalAdapter cha = null;
	private Handler catClickHandler;
	private Handler catDoneDownloadingHandler = null;
	/**
	 * Replaced on each startUpdateService call, so unbind releases only the most recent update
	 * connection.
	 */
	private UpdateServiceConnection usc = null;
	private SyncServiceConnection ssc = null;
	/**
	 * Shared by the update and sync handlers. It is set true when a service is started, and an
	 * unregister message that arrives while it is false skips the cleanup.
	 */
	private boolean isSyncing = false;
	/**
	 * Bound to the looper of the thread that constructs this view; progress updates are posted
	 * through it so they touch the models on that thread.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Set when initCatDownloadStates has started the update service. While it is true, the sync
	 * completion path leaves postServiceRefresh to the update service's own unregister handling.
	 */
	private boolean catsStillUpdating = false;


	/**
	 * initCatDownloadStates runs here, so category downloads can start before init() has attached
	 * an adapter to any view.
	 */
	public CatsView(final UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler) {
		
		super(activity);
	 
		// Tab mode is read once to choose the model; later methods read it again and assume it has
		// not changed.
		if (UBActivity.getTabMode()) {
			cha = new CatsHorizontalAdapter(activity, catClickHandler, catDoneDownloadingHandler);
		} else {
			clm = new CategoryNonTabletMainListModel(activity);
		}

		this.catClickHandler = catClickHandler;
		this.catDoneDownloadingHandler = catDoneDownloadingHandler;
		
		initCatDownloadStates(activity);

	}

	/**
	 * Must be called after the activity's layout holds cats_lv (phone) or main_rv (tablet),
	 * because both paths look the view up with findViewById.
	 */
	public void init(final UBActivity activity) {
		if (UBActivity.getTabMode()) {
			initTablet(activity);
		} else {
			initPhone(activity);
		}
	}

	private void initPhone(final UBActivity activity) {
		
		final ListView lv = (ListView) activity.findViewById(R.id.cats_lv);
		
		// With zero categories or no customer key, the list is hidden, hasContent becomes false,
		// and no click listener or in-app actions are set up.
		if ((clm.getNumCats() == 0) || !PropsLoader.getProperties(activity).containsCustomerKey()) {
			Log.i("ub", "clm num cats: " + clm.getNumCats());
			Log.i("ub", "PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): " + PropsLoader.getProperties(activity).containsCustomerKey());
			lv.setVisibility(View.GONE);
			hasContent = false;
		} else {
			hasContent = true;

			((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view, "", this.getClass().getSimpleName(), "");

			final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);

			lv.setVisibility(View.VISIBLE);


			lv.setAdapter(clm);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// Without a click handler, taps are ignored entirely.
					if (catClickHandler != null) {
						Object obj = clm.getItem(position);
						// In-app purchase rows are forwarded unchanged as the message object and
						// skip the badge and clickability checks.
						if (obj instanceof InAppAction) { // Process in-App purchases here.
							Message msg = new Message();
							msg.obj = obj;
							catClickHandler.sendMessage(msg);
						}
						else {
							Category cat = (Category)obj;

							// Tapping a regular category hides its badge; favorites and foru
							// categories keep theirs, except the foru feed case below.
							TextView badge = (TextView) v.findViewById(R.id.badge);
							if ((badge != null) && !((cat instanceof FavoritesCategory) || (cat instanceof ForuCategory))) {
								badge.setVisibility(View.GONE);
							}
							// Opening the foru feed hides its badge and clears the profile's
							// timeline-updated flag.
							if ((cat instanceof ForuCategory) && (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_feed)) {
								badge.setVisibility(View.GONE);
								ForuProfile.getInstance(activity).setTimelineUpdated(false);
							}

							// Only content categories can be blocked. The model reports, by
							// category code, whether that category is ready to open.
							boolean catIsClickable = true;
							if (cat instanceof ContentCategory) {
								ContentCategory cc = (ContentCategory) cat;
								catIsClickable = clm.getCatIsClickable(cc.getCatCode());
							}

							if (catIsClickable) {
								// Removes the stored badge entry for this category, keyed by its
								// category code turned into a string, before the click is
								// forwarded.
								BadgePropsLoader.getProperties(activity).removeProperty("" + categoriesDB.getCatCode(cat.getName()), activity);
								Message msg = new Message();
								msg.obj = cat;
								catClickHandler.sendMessage(msg);
							} else {
								Toast.makeText(activity, "Please wait until downloading completes.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});

			showInAppActions(activity);

		}

	}

	private void initTablet(final Activity activity) {

		RecyclerView catsRV = (RecyclerView) activity.findViewById(R.id.main_rv);
		catsRV.setHasFixedSize(true);
		// turn off animations when elements change. otherwise it looks like a second
		// fetch is going off, when progress numbers change in a caterory
		((SimpleItemAnimator) catsRV.getItemAnimator()).setSupportsChangeAnimations(false);

		// Categories scroll sideways; canChildScrollUp below keeps the refresh layout from
		// stealing those gestures.
		catsRV.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

		catsRV.setAdapter(cha);
	}


	/**
	 * Starts the update service and listens for unbind event.
	 */
	private void startUpdateService(final UBActivity activity) {

		Log.i("jjj", "startUpdateService()");

		final PropsLoader pl = PropsLoader.getProperties(activity);

		// On Android O and later, startService throws IllegalStateException while the app is in
		// the background. The service is then started in the foreground instead, and that choice
		// is saved in start_update_in_foreground.
		try {
			activity.startService(new Intent(activity, UpdateService.class));
		} catch (IllegalStateException e) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Log.i("jjjsync", "SDK is O or later, calling startForegroundService");
				// These 2 lines allow the service to run when the app is backgrounded in O.
				ContextCompat.startForegroundService(activity, new Intent(activity, UpdateService.class));
				pl.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
				pl.save(activity);
			}

		}
		// Set before binding so the first MSG_UNREGISTER_CLIENT runs the completion steps below.
		isSyncing = true;
		
		Messenger updateViewMsgr = new Messenger(new Handler() {
			@Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            		case UpdateService.MSG_UNREGISTER_CLIENT:
						Log.i("jjj", "CatsView MSG_UNREGISTER_CLIENT");
            			// Order: unbind, record sync completion, clear cats_updating, then
            			// possibly restart. bypass_preview_dialog is set only when
            			// postServiceRefresh actually restarted the activity.
            			if (isSyncing) {
            				unbind(activity);

            				callPostServiceHandler(activity);

							PropsLoader.getProperties(activity).setProperty(PropsLoader.Property.cats_updating, "false");

            				if (postServiceRefresh(activity)) {
								PropsLoader.getProperties(activity).setProperty(PropsLoader.Property.bypass_preview_dialog, "true");
            				}

            			}
            			isSyncing = false;
            			break;
            			
            		// The service sends the category code in the bundle and the progress value in
            		// arg1. Both are copied into finals and applied on uiHandler to whichever
            		// model exists.
            		case UpdateService.MSG_SET_PROGRESS: // category update progress
            			Bundle b = msg.getData();
            			if (b != null) {
                			final int catCode = b.getInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name());
                			final int prog = msg.arg1;

                			uiHandler.post(new Runnable() {
            					@Override
            					public void run() {
            						if (UBActivity.getTabMode() && cha != null) {
            							cha.setUpdateProgress(catCode, prog);
            						} else if (clm != null) {
            							clm.setUpdateProgress(catCode, prog);
            						} 						
            					}
                			});
            			}
            			break;
            		default:
                        super.handleMessage(msg);
            	}
            }
		});
		
		// cats_updating stays "true" from here until the unregister message clears it.
		String custKey = pl.getCustomerKey();
		String creatorID = activity.getString(R.string.creator_id);
		String dataDir = UBActivity.getDataDir(activity);
		String baseURL = pl.getBaseUrl(activity);
		pl.setProperty(PropsLoader.Property.cats_updating, "true");
		usc = new UpdateServiceConnection(updateViewMsgr, custKey, creatorID, dataDir, baseURL);
		// Flags are 0, so binding relies on the service already started above.
		activity.bindService(new Intent(activity,
				UpdateService.class), 
				usc, 
				0);
		
	}

	/**
	 * Disconnects the update ServiceConnection.
	 */
	public void unbind(Context context) {

		// unbindService throws IllegalArgumentException when the connection is not bound, for
		// example on a second unbind; that case is only logged.
		if (usc != null) {
			try {
				context.unbindService(usc);
			} catch (IllegalArgumentException e) {
				Log.i("ub", "CatsView.unbind(): " + e);
			}
		}
	}

	/**
	 * Runs in three stages: the profile is fetched from the web on a background thread;
	 * postThreadHandler then starts and binds SyncService; syncViewMsgr finally cleans up when the
	 * service unregisters.
	 */
	public void sync(final UBActivity activity) {
		
		// Get ready to start the sync service listener...

		final PropsLoader pl = PropsLoader.getProperties(activity);
		final String baseURL = pl.getBaseUrl(activity);

		 
        final String custKey = pl.getCustomerKey();

        final Profile syncProfile = new Profile(activity, custKey, false, null);

    	// The updating overlay stays visible until the sync service reports completion.
    	final FrameLayout updatingFL = (FrameLayout) activity.findViewById(R.id.updating_fl);
    	
    	if (updatingFL != null) {
    		updatingFL.setVisibility(View.VISIBLE);
    	}
		
		final Messenger syncViewMsgr = new Messenger(new Handler() {
			@Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            		case SyncService.MSG_UNREGISTER_CLIENT:
						// Clearing isSyncing first keeps a repeated unregister message from
						// running the reset twice.
						if (isSyncing) {
							isSyncing = false;

							if (ssc != null) {
								try {
									activity.unbindService(ssc);
								} catch (IllegalArgumentException e) {
									Log.i("jjj", "CatsView.unbind(): " + e);
								}
							}

								// After the new profile is saved, the database, image, script,
								// notes and profile singletons and caches are reset so they reload
								// from the freshly synced data.
								syncProfile.saveProfileString(activity);
								ResourceDB.resetInstance();
								CategoriesDB.resetInstance();
								BundleImage.deleteImagesDir(activity);
								SQLStyleJS.deleteJSDir(activity);
								ResourceBundle.clearImageCache();
								CatImageCache.getCatImageCache().clear();
								SyncNotes.resetInstance();
								ForuProfile.resetInstance();

								BadgePropsLoader.getProperties(activity);
								BadgePropsLoader.resetInstance();
								UBActivity.updateAccountInfo(activity, null);


								SyncService.SyncResult syncResult = SyncService.SyncResult.values()[msg.arg1];

								SyncService.SyncResult checkSumResult = SyncService.SyncResult.fail_cant_create_file;

								callPostServiceHandler(activity);
								if (updatingFL != null) updatingFL.setVisibility(View.GONE);

								// Can start the update service for categories the sync left
								// missing. In that case catsStillUpdating is true and the restart
								// check waits for the update service to finish.
								initCatDownloadStates(activity);

								if (!catsStillUpdating) {
									postServiceRefresh(activity);
								}

							}
            			break;

            		default:
                        super.handleMessage(msg);
            	}
            }
		});
		
        // Created on the calling thread, so starting and binding the sync service happen there
        // rather than on the download thread.
        final Handler postThreadHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				final PropsLoader pl = PropsLoader.getProperties(activity);
				try {
					activity.startService(new Intent(activity, SyncService.class));
				} catch (IllegalStateException e) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

						Log.i("jjjsync", "SyncActivity.startSync(), SDK is O or later, calling startForegroundService");
						// These 2 lines allow the service to run when the app is backgrounded in O.
						ContextCompat.startForegroundService(activity, new Intent(activity, SyncService.class));
						pl.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
						pl.save(activity);
					}
				}

				// syncing is saved as "true" here and later removed in callPostServiceHandler when
				// the sync finishes.
				pl.setProperty(PropsLoader.Property.syncing, "true");
				pl.save(activity);
				isSyncing = true;

				ssc = new SyncServiceConnection(
						syncViewMsgr, 
						syncProfile, 
						UBActivity.getDataDir(activity),
						baseURL);

				activity.bindService(new Intent(activity, SyncService.class), 
						ssc, 
						0);

				return false;
			}
        	
        });
		// Network access stays off the calling thread; the empty message hands control back once
		// the profile data is fetched.
		new Thread(new Runnable() {

			@Override
			public void run() {

				syncProfile.getProfileDataFromWeb(activity, baseURL);

				postThreadHandler.sendEmptyMessage(0);

			}
			
		}).start();
	
	}	
	
	
	/**
	 * after syncing is done...
	 */
	private void callPostServiceHandler(final UBActivity activity) {

		// getSyncKeySum delivers the key sum in msg.obj. Completion flags, the timestamp in
		// milliseconds and the build string are saved first; a null sum leaves the stored key sum
		// unchanged.
		UBActivity.getSyncKeySum(activity, new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				final PropsLoader pl = PropsLoader.getProperties(activity);
				pl.remove(PropsLoader.Property.syncing);
				pl.setProperty(PropsLoader.Property.donesyncing, "true");
				pl.setProperty(PropsLoader.Property.lastsync, new String("" + System.currentTimeMillis()));
				pl.setProperty(PropsLoader.Property.lastsyncbuild, UBActivity.getBuildString(activity));
				pl.save(activity);
				UBActivity.recheckResources(activity);

				String sum = (String)msg.obj;
				if (sum != null) {
					pl.setSyncKeysum(sum, activity);
				}

				// The search icon is only touched while MainActivity reports itself active.
				if (MainActivity.activityIsActive) {
					MainActivity.showSearchIcon(activity);
				}

				// Reloads in-app purchase rows, since a sync can change what the account owns.
				showInAppActions(activity);

				return false;
			}

		}));

	}

	public boolean getHasContent() {
		return hasContent;
	}

	
	/**
	 * Redownload any categories that are missing or need to be updated for a new version.
	 */
	public void initCatDownloadStates(final UBActivity activity) {

		Log.i("jjjsync", "CatsView.initCatDownloadStates()");
		// Reset first; it turns true again only if the model reports that some category still
		// needs downloading.
		catsStillUpdating = false;

		if (UBActivity.getTabMode()) {
			if (cha == null) {
				return;
			}
			// Refreshes the model before asking for download states, so the check sees the current
			// category set.
			cha.refresh();

			if (cha.initCatDownloadStates(activity)) {
				startUpdateService(activity);
				catsStillUpdating = true;
			}
		} else {
			if (clm == null) {
				return;
			}
			clm.refresh();

			if (clm.initCatDownloadStates()) {
				startUpdateService(activity);
				catsStillUpdating = true;
			}
		}
	}

	/**
	 * If there is a single category after the update service finishes and the main activity
	 * is active, the calling activity is finished, then immediately restarted.
	 * Returns true if it was restarted.
	 */
	private boolean postServiceRefresh(Activity activity) {

		// Relies on the model for the current mode being non-null.
		boolean wasReloaded = false;

		Category single = null;
		if (UBActivity.getTabMode()) {
			single = cha.getSingleCategory();
		} else {
			single = clm.getSingleCategory();
		}

		// Example: after an update that leaves exactly one category while MainActivity is active,
		// the activity finishes and the package's launch intent starts it again, returning true.
		if ((single != null) &&  MainActivity.activityIsActive) {

			activity.finish();

			Intent intent = activity.getPackageManager().getLaunchIntentForPackage( activity.getPackageName() );
			activity.startActivity(intent);
			
			wasReloaded = true;
		}
		
		return wasReloaded;
	}

	/**
	 * This is important. unless you call this, the categories don't reflect model changes!
	 */
	public void notifyCatsModelDataChanged() {

		// If tab mode is on but cha is null, this falls through to clm when it exists.
		if (UBActivity.getTabMode() && cha != null) {
			cha.notifyDataSetChanged();
		} else if (clm != null) {
			clm.notifyDataSetChanged();
		}
	}


	/**
	 * Only the update connection receives this; the sync connection is not told.
	 */
	public void setActivityIsActive(boolean activityIsActive) {

		if (usc != null) {
			usc.setActivityIsActive(activityIsActive);
		}
	}

	public boolean getCatsStillUpdating() {
		return catsStillUpdating;
	}

	private void showInAppActions(UBActivity activity) {

		// Runs only for previewable apps that are not single-channel.
		if (UBActivity.appIsPreviewable(activity) && !UBActivity.isSingleChannel(activity)) {
			Billing.getInAppActions(activity, new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {

					Bundle b = msg.getData();
					// Starts as an empty list when no bundle arrives. The actions are handed only
					// to the phone model, because cha has no setter here.
					ArrayList<InAppAction> inAppActionArray = new ArrayList<>();
					if (b != null) {
						inAppActionArray = b.getParcelableArrayList("ACTION_LIST");
					}

					if (clm != null) {
						clm.setInAppActions(inAppActionArray);
					}

					return false;
				}
			}));
		}
	}

	/*
	Always reporting that the child can scroll up keeps the parent SwipeRefreshLayout
	from taking over touch events, so the horizontal RecyclerView can scroll.
	 */
	@Override
	public boolean canChildScrollUp() {
		return true;
	}

}
