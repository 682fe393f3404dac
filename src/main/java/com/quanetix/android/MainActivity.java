/*
 * MainActivity is the app's launch and home screen. onCreate picks a startup route and posts one
 * message code to a local Handler, which then opens the sync screen, the preview page, the
 * key-activation dialog, or builds the home screen through init(). init() builds either the tablet
 * layout (categories plus a favourites/history mini view) or the phone layout (categories in a
 * swipe-refresh list), using the inherited catsView and drawer. onActivityResult reads the extras
 * that child activities return and either reroutes, re-runs init() or refreshes badges. The static
 * showActionSearch flag, read by onCreateOptionsMenu, controls the search action, and every writer
 * of the flag calls invalidateOptionsMenu so the change takes effect.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.dif.PreviewWebView;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.AppInfoView;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView.CallbackType;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UBActivity {

    /**
     * When true, the version-check handler ignores the server reply and parses a fixed JSON whose
     * has_latest_version is false, so the drawer always shows the update item and a badge of 1.
     */
    private static boolean NOT_LATEST_VER_TEST_OVERRIDE = false;

    /**
     * Static, so it is shared by every MainActivity instance. onCreateOptionsMenu reads it to set
     * the search item's visibility. The init handler, showSearchIcon, showTopControls and
     * hideTopControls write it, and each of them calls invalidateOptionsMenu so the menu is
     * rebuilt with the new value.
     */
    private static boolean showActionSearch = false;
    /**
     * Set only when onCreateDialog builds the tablet search dialog, and null until then. Because a
     * managed dialog is created once per id, the same instance is reused every time the dialog is
     * shown again.
     */
    private SearchView searchView = null;

    private boolean showedActivateDialog = false;
    /**
     * While either web view field below is non-null, its page is the activity's content.
     * onBackPressed checks them in this order to walk back through web history or to restart the
     * home screen.
     */
    CatalogWebView cwv = null;
    PreviewWebView pwv = null;
    private WebView wv = null;
    /**
     * Set in onActivityResult when a single-channel app returns with initial_syncing_done. init()
     * reads it, which stops it from jumping straight into the only category and makes it call
     * catsView.sync, and then clears it, so it applies to one init only.
     */
    private boolean startUpdatingSingleChannelContent = false;
    /**
     * Public and static, so other classes can check whether the home screen is in the foreground.
     * onStart and some onActivityResult branches set it true, and onStop sets it false.
     */
    public static boolean activityIsActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if this activity is the root. If not,
        // no need to continue and check it is already over here
        // or else the other activities after this could cause problems.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // The finish-instead-of-launch rule applies only to a launcher ACTION_MAIN intent or
            // to the sync_notification action. Any other intent still runs the rest of onCreate
            // even when this activity is not the task root.
            if (action != null && ((intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action.equals(Intent.ACTION_MAIN)) ||
                    (action.equals(IntentExtraField.sync_notification.name())))) {
                // Main Activity is not the root. Finishing Main Activity instead of launching.
                Log.w("ub", "MainActivity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        Log.i("jjj", "MainActivity, deviceId: " + getDeviceID(this));

        // In tablet mode the orientation is left free, so only phones are locked to portrait.
        if (!getTabMode()) {
            // Force phone devices to portrait mode on Main activity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // has_customer_key is taken once here and kept final so the delayed billing callback below
        // can read it. That callback still reads the preview status fresh at the time it runs.
        final PropsLoader props = PropsLoader.getProperties(this);
        final boolean has_customer_key = props.containsCustomerKey();

        // Check external storage
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            showDialog(DialogType.mem_card_unavailable.ordinal());
            return;
        }

        // delete contents in tmp directory on startup
        // just in case they weren't deleted after previous run
        File dataDirTmp = new File(getDataDir(this) + "/tmp/");
        // The tmp directory is cleared on every launch, before the medline, sync or preview
        // routing, so leftovers from an earlier run never reach the steps below.
        deleteDir(dataDirTmp);

        // The medline-only build skips all of the routing below and never creates initHandler.
        // onActivityResult has a matching isMedlApp branch that finishes this activity, and
        // relaunches it when reset_app is set.
        if (isMedlApp(this)) {
            // medline app
            openMedlineActivity(this, new MedlineCategory(this), null);
            return;
        }

        // This "handler" is used to process the various startup options
        final Handler initHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                // Only code 0 turns the search action on. Every other code, including the sync and
                // preview routes, hides it until showSearchIcon or showTopControls turns it back
                // on.
                showActionSearch = (msg.what == 0); // init options menu
                invalidateOptionsMenu();

                switch (msg.what) {
                    case 1:
                        // open sync activity
                        openSyncActivity(MainActivity.this);
                        break;
                    case 2:
                        // preview dialog
                        showPreviewDialog();
                        break;
                    case 3:
                        // activate key dialog
                        showActivatePreviewKeyDialog(MainActivity.this);
                        break;
                    case 4:
                        // open sync activity
                        openSyncActivity(MainActivity.this, false, true);
                        break;
                    default:
                        init();
                        break;
                }
                return false;
            }
        });

        // A restored bundle is never empty here, because onSaveInstanceState always writes
        // beingDestroyed. Such a restart skips the sync, DRM, preview and splash checks and goes
        // straight to init through code 0.
        if ((null == savedInstanceState) || (savedInstanceState.isEmpty())) {

            // The super-user property is reset to false on every fresh launch, so it never
            // survives from one run to the next.
            props.setSuperUser("false", this);
            // A syncing value still true at launch means a sync did not reach its end, so the sync
            // screen is opened again to complete it. The method returns so no other route runs.
            if (props.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {

                // there are, more than likely, files that are in progress
                // lets open the sync activity for a final sync
                initHandler.sendEmptyMessage(1);
                return;

            } else if (props.getProperty(PropsLoader.Property.donesyncing, "false").equals("true") &&
                    (!testDRM(this, getDeviceID(this), props.getCustomerKey()))) {

                initHandler.sendEmptyMessage(1);
                return;
            }
        } else {
            // restored state, init app without splash screen
            initHandler.sendEmptyMessage(0);
            return;
        }

        /*
         *   preview available startup section
         */
        if (appIsPreviewable(this)) {

            final int status = props.getPreviewStatus();

            // preview available at startup
            if (status == 0) {

                // wait a sec to give billing service "warm up" time before checking for purchases
                Runnable queryPurchasesRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The callback sorts the result by msg.what. 0 means already purchased:
                        // status 2 sends code 3, any other status sends code 1 to sync. 1 means
                        // not purchased: a stored customer key sends code 0, otherwise code 2
                        // shows the preview page. Any other value is an error whose text is in
                        // msg.obj.
                        Billing.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {

                                boolean product_already_purchased = (msg.what == 0);
                                boolean product_not_yet_purchased = (msg.what == 1);

                                Log.i("UB_BILLING", "msg.what: " + msg.what);
                                if (product_already_purchased) {
                                    // already purchased product log back in

                                    if (props.getPreviewStatus() == 2) {
                                        // inactive key, send to activate key screen
                                        initHandler.sendEmptyMessage(3);
                                    } else {
                                        // open sync activity to start sync process
                                        initHandler.sendEmptyMessage(1);
                                    }
                                } else if (product_not_yet_purchased) {

                                    if (has_customer_key) {
                                        // product not purchased but user has a central key as part of their login
                                        initHandler.sendEmptyMessage(0);
                                    } else {
                                        initHandler.sendEmptyMessage(2);
                                    }
                                } else {
                                    String error_message = (String) msg.obj;

                                    // error
                                    showInAppErrorMessageDialog(MainActivity.this, error_message, new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            return false;
                                        }
                                    }));
                                }
                                return false;
                            }
                        }));
                    }
                };

                // The return makes the purchase query the only route for status 0. Without it, the
                // normal startup checks below would also post a message before the billing answer
                // arrives.
                new Handler().postDelayed(queryPurchasesRunnable, 1000); // run after 1000 milliseconds
                return;

            } else if ((status == 1)
                    || (status == 4)) {

                boolean bypass_preview_dialog = false;
                // bypass_preview_dialog is one-shot. It is removed as soon as it is read as true,
                // so the next launch with status 1 or 4 shows the preview page again.
                String s = props.getProperty(PropsLoader.Property.bypass_preview_dialog, "false");
                if (s.equals("true")) {
                    // check this first
                    bypass_preview_dialog = true;
                    props.remove(PropsLoader.Property.bypass_preview_dialog);
                }
                if (bypass_preview_dialog) {
                    initHandler.sendEmptyMessage(0);
                } else {
                    initHandler.sendEmptyMessage(2);
                }

                return;

            } else if (status == 2) {

                initHandler.sendEmptyMessage(3);
                return;
            }
        }

        /*
         *   init app startup section
         */
        int num_cats = 0;
        // Categories are counted only when a customer key exists. Without a key num_cats stays 0,
        // which on its own is enough to route to sync below.
        if (has_customer_key) {
            final CategoryNonTabletMainListModel catsModel = new CategoryNonTabletMainListModel(this);
            num_cats = catsModel.getNumCats();
        }
        boolean catalog_ready = props.fileInitiated(this);
        boolean done_syncing_ok = props.getProperty(PropsLoader.Property.donesyncing, "false").equals("true");

        // Any one missing condition forces sync. Example: key present, catalog file ready, 3
        // categories, but donesyncing is "false" gives !done_syncing_ok true, so code 1 opens
        // sync.
        if (!catalog_ready || !has_customer_key || num_cats == 0 || !done_syncing_ok) {
            // before the application can be initialized by
            // show sync process, open sync to start process
            initHandler.sendEmptyMessage(1);
            return;
        }
        // bypass the splash screen if the extra is set
        if (getIntent().getStringExtra(IntentExtraField.bypass_splash_screen.name()) != null) {
            // init app without delay and without displaying splash screen
            initHandler.sendEmptyMessage(0);
            return;
        } else if (props.getProperty(PropsLoader.Property.cats_updating, "false").equals("true")) {
            // 'hot' restart, skip splash screen and open content
            initHandler.sendEmptyMessage(0);
        } else {

            // hide action bar until splash screen is done
            getSupportActionBar().hide();

            // The splash content is shown while the action bar is hidden. The delayed runnable
            // below posts code 0 after splashScreen.getDuration() milliseconds and shows the
            // action bar again.
            splashScreen.setContent();

            // display splash screen for x milliseconds and then open the main screen
            Runnable r = new Runnable() {
                public void run() {
                    // init app after delay and with splash screen
                    initHandler.sendEmptyMessage(0);
                    // bring back action bar
                    MainActivity.this.getSupportActionBar().show();
                }
            };
            new Handler().postDelayed(r, splashScreen.getDuration()); // run runnable after x milliseconds

        }
    }

    /**
     * Runs on every start, including the first one, which comes after onCreate has only posted its
     * startup message. The views below may therefore still be null on the first start.
     */
    @Override
    public void onStart() {

        // check app for any extra clean up before getting started
        if ((PropsLoader.getProperties(this)).getCustomerKey().equals("vt9n-9f2uci")) {
            deleteContentAndRestart(null);
            super.onStart();
            return;
        }

        // Refreshes the mini view's favourites and history whenever the screen becomes visible
        // again. It is null on phones and before init has run on tablets.
        if (favsAndHistoryMiniView != null) {
            favsAndHistoryMiniView.initialize(this, null);
        }
        initForu(null, this);

        activityIsActive = true;
        Log.i("jjj", "onStart: activityIsActive: " + activityIsActive);

        if (catsView != null) {
            catsView.setActivityIsActive(true);
        }

        super.onStart();
    }

    /**
     * catsView exists only after init(), so pending sync notifications are handled on resume once
     * the home screen is built. Before that, init() handles them itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (catsView != null) {
            openSyncIfNotified();
        }
    }

    /**
     * A tapped sync notification (NotifActivity stores do_a_sync) opens the update on the home
     * screen; a tapped For You notification (open_foru_feed) opens the For You feed.
     */
    private void openSyncIfNotified() {
        // The do-sync flag is cleared before callOpenSync so one tapped notification opens the
        // update once. MedlineActivity.startRoutine runs on every call, whether the flag was set
        // or not.
        PropsLoader props = PropsLoader.getProperties(this);
        if (props.getDoSync()) {
            props.setDoSync(false, this);
            callOpenSync();
        }
        MedlineActivity.startRoutine(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // mark the state as being destroyed
        outState.putBoolean("beingDestroyed", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Catalog actions replace the whole screen with a catalog web view and hide the drawer and
     * search. All other actions go to the store, whose callback maps msg.arg1 1, 2 or 3 to a
     * failure reason. Any other arg1 shows nothing.
     */
    private void processInAppAction(final InAppAction action) {

        if (action.getType() == InAppAction.InAppActionType.catalog) {
            cwv = new CatalogWebView(this, action.getUrl());
            setContentView(cwv.getView());
            hideTopControls();
        } else {

            Billing.launchGooglePlay(this, action, new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    String errorMessage = null;

                    if (msg.arg1 == 1) {
                        errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
                    } else if (msg.arg1 == 2) {
                        errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_2);

                    } else if (msg.arg1 == 3) {
                        errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_3);

                    }

                    if (errorMessage != null) {
                        // The failure dialog's callback finishes the activity, so a store launch
                        // that cannot start ends the app screen once the user dismisses the
                        // message.
                        showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // close app
                                finish();
                                return false;
                            }
                        }));
                    }

                    return false;
                }
            }));

        }

    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 Intent intent) {

        // comingBack is set before any branch so it is recorded even on the paths that return
        // early.
        comingBack = true;
        if (isMedlApp(this)) {

            // Finish Main Activity and then restart it if app has been reset.
            finish();
            // The medline-only build never keeps this activity around after a child returns. It
            // always finishes, and it relaunches the package's launch intent only when reset_app
            // is present.
            Bundle bundle = (intent != null) ? intent.getExtras() : null;
            if ((bundle != null) && (bundle.getString(IntentExtraField.reset_app.name()) != null)) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }
            return;
        }

        PropsLoader props = PropsLoader.getProperties(this);
        // A child returning while a sync is still marked in progress closes the home screen rather
        // than showing content that may be incomplete.
        final String in_progress = props.getProperty(PropsLoader.Property.syncing, "false");

        if (in_progress.equals("true")) {
            // Still syncing; exiting.
            finish();
            return;
        }

        // Single-channel apps handle results here and always return. They never reach the badge
        // refresh, the version check or super.onActivityResult below. Extras are checked in order:
        // initial_syncing_done, then preview_syncing, then billing, then iap_buy.
        if (isSingleChannel(this)) {

            if (intent == null) {
                // exit app
                finish();
                return;
            }

            Bundle extras = intent.getExtras();
            final boolean initial_syncing_done = (extras != null)
                    && extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false);
            // Setting the flag before init() makes init sync the single channel and build the home
            // screen, instead of jumping straight back into the channel's only category.
            if ((extras != null) && (initial_syncing_done)) {
                startUpdatingSingleChannelContent = true;
                init();
                return;
            }

            // coming back from preview syncing
            if ((extras != null) && (extras.getString(IntentExtraField.preview_syncing.name()) != null)) {

                init();
                return;
            }

            // Billing.doActivityResult returns true when it consumed the result. Its outcome then
            // reaches postBillingHandler instead of this method.
            if ((appIsPreviewable(this)) && Billing.doActivityResult(this, requestCode, resultCode, intent, postBillingHandler)) {
                // coming back from Google Play and result has been processed
                return;
            }

            InAppAction a = null;
            if (extras != null) {
                a = extras.getParcelable(IntentExtraField.iap_buy.name());
            }
            if (a != null) {
                processInAppAction(a);
                return;
            }

            return;
        }

        // refresh UI if needed after potential change in new version availability
        refreshBadgeUI();
        isLatestAppVersionCheck(this, drawer);

        // On tablets, favourites are re-synced and then the mini view is rebuilt with the third
        // argument true, because a child activity may have changed favourites through its context
        // menu.
        if (getTabMode()) {
            // Sync favorites in case those context menu items were changed.
            final SyncFavorites sf = SyncFavorites.getSyncFavorites(this);
            sf.sync(new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {

                    if (favsAndHistoryMiniView != null) {
                        favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
                    }

                    return false;
                }
            }), false);

        }

        // Only a successful speech result is used. Its first match is sent to the searchView built
        // by the search dialog, and the dialog is then shown with that text already searching.
        if (requestCode == 15589 && resultCode == RESULT_OK) {
            // Result for listening for speech from speech activity
            // first most accurate speech result
            ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if ((matches != null) && (matches.size() > 0)) {
                CharSequence firstMatch = matches.get(0);
                searchView.search(firstMatch.toString());
                // Display search dialog with "searching" status.
                showDialog(DialogType.search.ordinal());
            }
            return;
        }

        // On previewable apps a store purchase result may be arriving here. When Billing handles
        // it, postBillingHandler decides the next screen and this method stops.
        if (appIsPreviewable(this)) {

            // check in case the result is coming from an in-app purchase
            boolean result_processed = Billing.doActivityResult(this, requestCode, resultCode, intent, postBillingHandler);
            if (result_processed) {
                // coming back from Google Play and result has been processed
                return;
            }
        }

        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        // Extras are checked in a fixed order and the first match returns: sync_start, category,
        // iap_buy, go_home, preview_syncing, goto_favs_history, reset_app. sync_check is the
        // exception: it opens sync and then keeps checking the later extras.
        if (extras != null) {
            if (extras.getString(IntentExtraField.sync_start.name()) != null) {
                openSyncActivity(MainActivity.this);
                return;
            }
            if (extras.getBoolean(IntentExtraField.sync_check.name())) {
                callOpenSync();
            }
            Category c = extras.getParcelable(IntentExtraField.category.name());
            if (c != null) {

                if (c instanceof MedlineCategory) {
                    MedlineCategory medlCat = (MedlineCategory) c;
                    openMedlineActivity(MainActivity.this, medlCat, null);
                } else {
                    Intent i = new Intent();
                    // Tablets open the combined index-and-record screen; phones open the index
                    // list only.
                    Class cls = (getTabMode()) ? IndexAndRecActivity.class : IndexActivity.class;
                    i.setClass(this, cls);
                    i.putExtra(IntentExtraField.category.name(), c);
                    startActivityForResult(i, 0);
                }
                return;
            }

            // in-app purchase coming back from
            // either google play store or from a catalog web view
            InAppAction a = null;
            a = extras.getParcelable(IntentExtraField.iap_buy.name());
            if (a != null) {
                processInAppAction(a);
                return;
            }

            if (extras.getString(IntentExtraField.go_home.name()) != null) {

                // Returning home marks the screen active again and resets every category's
                // download state, so no progress animation is left running from a download started
                // elsewhere.
                activityIsActive = true;
                initCatDownloadStates();
                if (catsView != null) {
                    catsView.setActivityIsActive(true);
                }
                return;
            }

            // coming back from preview syncing
            if (extras.getString(IntentExtraField.preview_syncing.name()) != null) {

                init();
                return;
            }

            if (extras.getString(IntentExtraField.goto_favs_history.name()) != null) {
                // go directly to favs/history view

                int favsOrHistoryOrNotes = extras.getInt(IntentExtraField.favorites_or_history_or_notes.name());
                Intent i = new Intent();
                Class cls = (getTabMode()) ? IndexAndRecActivity.class : FavoritesActivity.class;
                i.setClass(this, cls);
                i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), favsOrHistoryOrNotes);
                startActivityForResult(i, 0);
                return;
            }

            // app reset requested, restart
            if (extras.getString(IntentExtraField.reset_app.name()) != null) {

                finish();
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
                return;
            }


            // check initial syncing done extra
            boolean initial_syncing_done = extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false);
            if (initial_syncing_done) {
                init();
            }

        } else {
            // A child returned with no extras at all. If no categories can be counted, the app
            // directory is deleted and the app relaunched. The download-state reset below still
            // runs on this instance either way.
            activityIsActive = true;
            int num_cats = 0;
            boolean has_customer_key = PropsLoader.getProperties(this).containsCustomerKey();
            if (has_customer_key) {
                final CategoryNonTabletMainListModel catsModel = new CategoryNonTabletMainListModel(this);
                num_cats = catsModel.getNumCats();
            }
            if (num_cats == 0) {
                // no content in database
                File dir = new File(UBActivity.getAppDir(this));
                UBActivity.deleteDir(dir);
                finish();
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }

            initCatDownloadStates();
            if (catsView != null) {
                catsView.setActivityIsActive(true);
            }

        }

        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    protected void init() {

        // The customer key is read once at the start of init. It later decides whether the tablet
        // feed is requested and whether the long-since-sync prompt is considered.
        final String customer_key = PropsLoader.getProperties(this).getCustomerKey();

        // set listener to update badges left menu
        ForuProfile.getInstance(this).addListener(MainActivity.class.getName(), new ForuProfile.ForuProfileChangedListener() {

            @Override
            public void onForuProfileChanged(int profileId, int contextId) {
                refreshBadgeUI();
            }
        });

        if (getTabMode()) {

            // A header category returns true and opens nothing. A Medline category opens the
            // Medline screen. Every other clickable category opens IndexAndRecActivity for a
            // result. A null msg.obj is ignored.
            final Handler openCatHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    final Category cat = (Category) msg.obj;
                    if (cat != null) {
                        if (!cat.getIsClickable()) {
                            // Do nothing if this is just a broad category header.
                            return true;
                        }
                        if (cat instanceof MedlineCategory) {
                            MedlineCategory medlCat = (MedlineCategory) cat;
                            openMedlineActivity(MainActivity.this, medlCat, null);
                        } else {
                            Intent i = new Intent();
                            i.setClass(MainActivity.this, IndexAndRecActivity.class);
                            i.putExtra(IntentExtraField.category.name(), cat);
                            startActivityForResult(i, 0);
                        }
                    }
                    return false;
                }
            });

            // Handed to CatsView. When it fires, the mini view is rebuilt with the third argument
            // true so favourites changed by a category sync are shown.
            final Handler doSyncFavoritesHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {

                    if (favsAndHistoryMiniView != null) {
                        favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
                    }

                    return false;
                }
            });
            catsView = new CatsView(this, openCatHandler, doSyncFavoritesHandler);

            boolean isSingleChannel = UBActivity.isSingleChannel(this, true);
            Log.i("ub", "isSingleChannel: " + isSingleChannel);
            // A single-channel app that is not mid-update opens the category at index 0 and
            // returns before setContentView. In that case the tablet home layout, action bar and
            // mini view are never built.
            if (isSingleChannel
                    && !catsView.getCatsStillUpdating()
                    && !startUpdatingSingleChannelContent) {
                // single channel, open its only category directly
                ContentCategory cat = CategoriesDB.getCategoriesDB(this).getCategoryByIndex(0);
                Intent i = new Intent();
                i.setClass(this, IndexAndRecActivity.class);
                i.putExtra(IntentExtraField.category.name(), cat);
                startActivityForResult(i, 0);
                return;
            }

            if (startUpdatingSingleChannelContent) {
                startUpdatingSingleChannelContent = false;
                catsView.sync(this);
            }

            // The layout must be set before the findViewById calls below. Otherwise the favourites
            // container and the feed views would be looked up in an empty window.
            setContentView(R.layout.main_activity_rl_tab);

            catsView.init(this);
            setupTabletActionBar();
            setUpActionBar();

            // Set initial show/hide of top controls
            showTopControls();

            RelativeLayout favsHistContainerRl =
                    (RelativeLayout) findViewById(R.id.favs_and_history_container_rl);

            // Each CallbackType key routes a mini-view event to its handler. The fav and notes
            // popup handlers are added only after the mini view is constructed, because building
            // them needs the view itself.
            HashMap<CallbackType, Handler> callbackMap =
                    new HashMap<CallbackType, Handler>();
            Handler h1 = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    Record r = (Record) msg.obj;
                    if (r != null) {
                        Intent i = new Intent();
                        // Records whose getType returns 2 open in ExamActivity. All others open in
                        // IndexAndRecActivity.
                        Class clazz = (r.getType(MainActivity.this) == 2) ?
                                ExamActivity.class : IndexAndRecActivity.class;
                        i.setClass(MainActivity.this, clazz);
                        i.putExtra(IntentExtraField.record.name(), r);
                        startActivityForResult(i, 0);
                    }
                    return false;
                }
            });
            callbackMap.put(CallbackType.rec_click, h1);
            h1 = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    ViewAllClickType clickType = (ViewAllClickType) msg.obj;

                    // Exactly one of the three booleans is true for the favorites, history and
                    // notes click types, which selects the tab FavoritesActivity opens on.
                    openFavoritesActivity(MainActivity.this, (clickType == ViewAllClickType.favorites), (clickType == ViewAllClickType.history),
                            (clickType == ViewAllClickType.notes));
                    return false;
                }
            });
            callbackMap.put(CallbackType.view_all, h1);
            h1 = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    MedlineDBSavable mdb = (MedlineDBSavable) msg.obj;
                    if (mdb != null) {

                        boolean handled = false;
                        // Only a SearchData with a saved For You feed URL opens straight into that
                        // feed. Other Medline items, and searches without a feed, open the Medline
                        // screen the normal way.
                        if (mdb instanceof SearchData) {
                            SearchData sd = (SearchData) mdb;
                            ForuProfile fp = ForuProfile.getInstance(MainActivity.this);
                            String foruFeedUrl = fp.getSavedSearchFeedUrl(MainActivity.this, sd);
                            // open foru feed if saved search feed exists
                            if (foruFeedUrl != null) {
                                openMedlineActivity(MainActivity.this, new MedlineCategory(MainActivity.this), mdb, false, false, null, null, foruFeedUrl);
                                handled = true;
                            }
                        }

                        // normal tablet miniview popup menu behavior
                        if (!handled) {
                            openMedlineActivity(MainActivity.this, new MedlineCategory(MainActivity.this), mdb);
                        }
                    }
                    return false;
                }
            });
            callbackMap.put(CallbackType.medline_click, h1);
            favsAndHistoryMiniView = new FavsAndHistoryMiniView(this,
                    favsHistContainerRl, callbackMap);

            // set up popup menu content for fav mini-view
            h1 = FavoritesActivity.getFavPopupDialogHandler(this, favsAndHistoryMiniView, null);
            callbackMap.put(CallbackType.fav_popup_dialog, h1);

            // set up popup menu content for notes mini-view
            h1 = NotesActivity.getNotesPopupDialogHandler(this, favsAndHistoryMiniView, null);
            callbackMap.put(CallbackType.notes_popup_dialog, h1);

            final Handler favsAndHistoryHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    favsAndHistoryMiniView.initialize(MainActivity.this, null);
                    return false;
                }
            });

            // Do favorites sync, and then show favorites/history
            // MAKE SURE THIS IS AFTER "favsAndHistoryMiniView = new FavsAndHistoryMiniView(favsHistContainerRl,callbackMap)" OR IT WOULD BE NULL
            final SyncFavorites sf = SyncFavorites.getSyncFavorites(this);
            sf.sync(favsAndHistoryHandler, false);

            // sync notes
            NotesDB.getInstance(this).syncOrCreateAndSync(this, null);

            // if no central key, just don't do feed at all
            if (customer_key.length() > 0) {

                // download feed (async) so it's ready when used
                String basePubUrl = PropsLoader.getCreatorId(this);
                String baseUrl = PropsLoader.getProperties(this).getBaseUrl(this);
                AppInfoView aiv =
                        new AppInfoView(this, (WebView) findViewById(R.id.app_info_wv),
                                (TextView) findViewById(R.id.app_info_no_data_tv),
                                null,
                                baseUrl + "messages/transmissions?id=" + customer_key +
                                        "&cid=" + basePubUrl + "&pl=antab&lg=" +
                                        AppInfoView.getLanguage(this));

            }

        } else {

            // On phones, category rows can also carry an in-app action, which goes to
            // processInAppAction. Any other object is treated as a Category.
            final Handler openCatHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    Object obj = msg.obj;
                    if (obj instanceof InAppAction) {
                        InAppAction a = (InAppAction) obj;
                        if (a != null) {
                            processInAppAction(a);
                        }

                    } else {
                        final Category cat = (Category) obj;
                        if (!cat.getIsClickable()) {
                            // Do nothing if this is just a broad category header.
                            return false;
                        }

                        if (cat instanceof MedlineCategory) {
                            MedlineCategory medlCat = (MedlineCategory) cat;
                            openMedlineActivity(MainActivity.this, medlCat, null);
                            return false;
                        }

                        Intent i = new Intent();

                        // if clicking on a "cat" that's really
                        // history or favorites, take user to
                        // that specific activity
                        if (cat instanceof HistoryCategory) {
                            i.setClass(MainActivity.this,
                                    FavoritesActivity.class);
                            i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(),
                                    ViewAllClickType.history.ordinal());
                        } else if (cat instanceof FavoritesCategory) {
                            i.setClass(MainActivity.this,
                                    FavoritesOnlyActivity.class);
                        } else if (cat instanceof NotesCategory) {
                            i.setClass(MainActivity.this,
                                    FavoritesActivity.class);
                            i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(),
                                    ViewAllClickType.notes.ordinal());
                        } else {
                            i.setClass(MainActivity.this,
                                    IndexActivity.class);
                            i.putExtra(IntentExtraField.category.name(), cat);
                        }
                        startActivityForResult(i, 0);
                    }
                    return false;
                }
            });
            // The phone CatsView gets no favourites-sync handler, since the phone layout has no
            // mini view to refresh.
            catsView = new CatsView(this, openCatHandler, null);

            boolean isSingleChannel = UBActivity.isSingleChannel(this, true);
            Log.i("ub", "isSingleChannel: " + isSingleChannel);
            if (isSingleChannel
                    && !catsView.getCatsStillUpdating()
                    && !startUpdatingSingleChannelContent) {
                // single channel, open its only category directly
                ContentCategory cat = CategoriesDB.getCategoriesDB(this).getCategoryByIndex(0);
                Intent i = new Intent();
                i.setClass(this, IndexActivity.class);
                i.putExtra(IntentExtraField.category.name(), cat);
                startActivityForResult(i, 0);
                return;
            }

            if (startUpdatingSingleChannelContent) {
                startUpdatingSingleChannelContent = false;
                catsView.sync(this);
            }

            setContentView(R.layout.main_activity_ll);

            catsView.init(this);
            setupPhoneActionBar();
            setUpActionBar();

            // Setup swipe refresh
            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);

            // Set initial show/hide of top controls
            showTopControls();

            RelativeLayout catsHolderRl = (RelativeLayout) findViewById(R.id.cats_rl);

            // The holder is emptied before the new CatsView is added, so running init again
            // replaces the list instead of stacking a second one.
            catsHolderRl.removeAllViews();
            catsHolderRl.addView(catsView);
            catsView.setActivityIsActive(true);

        }

        // When a key exists and Profile reports a long time since the last sync, the user is
        // prompted to sync. This check runs on tablets and on phones.
        if ((customer_key != null) && (customer_key.length() > 0)) {
            if (Profile.longTimeSinceLastSync(this)) {
                showYouShouldSyncDialog();
            }
        }
        // Handles a sync or For You notification that arrived before the home screen existed.
        // onResume covers the ones that arrive later.
        openSyncIfNotified();
        // a tap on the search widget (SearchWidgetProvider) opens the search as a widget search
        if (IntentExtraField.widget_search.name().equals(getIntent().getAction())) {
            // The action is cleared before the search opens, so a later init on the same intent
            // does not open the widget search a second time.
            getIntent().setAction(null);
            startActivityForResult(new Intent(this, SearchActivity.class).putExtra(IntentExtraField.widget_search.name(), true), 0);
        }

    }

    /**
     * Must be called on a thread with a looper, because the result Handler binds to the caller's
     * looper. With no drawer there is nothing to update, so the request is not sent. The URL has
     * the form baseUrl +
     * "apis/latest-app-check-api?id=KEY&hid=DEVICE&v=BUILD&pl=PLATFORM&f=CREATOR".
     */
    public static void isLatestAppVersionCheck(final Activity a, final NavDrawer drawer) {

        if (drawer == null) {
            // if drawer object doesn't exist here, then how can
            // we access it in the childAsyncTask
            return;
        }

        PropsLoader props = PropsLoader.getProperties(a);
        String customer_key = props.getCustomerKey();
        String baseUrl = props.getBaseUrl(a);

        StringBuilder apiMethod = new StringBuilder();
        apiMethod.append("apis/latest-app-check-api");
        apiMethod.append("?id=");
        apiMethod.append(customer_key);
        apiMethod.append("&hid=");
        apiMethod.append(getDeviceID(a));
        apiMethod.append("&v=");
        apiMethod.append(getBuildString(a));
        apiMethod.append("&pl=");
        apiMethod.append(getPlatform(a));
        apiMethod.append("&f=");
        apiMethod.append(PropsLoader.getCreatorId(a));

        String url = baseUrl + apiMethod.toString();

        // checks if local app is the most recent version
        // and if not, then inflate the update app left drawer menu item
        // and if so, then remove it if it exists
        final Handler childHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                String json = null;
                if (NOT_LATEST_VER_TEST_OVERRIDE) {
                    json = "{status: 1, has_latest_version: false}";
                } else {
                    json = (String) msg.obj;
                }
                Resources res = a.getResources();
                boolean has_latest_version = true;

                // Only a has_latest_version value equal to "false" shows the update item. A null
                // reply, a parse error or a missing key leaves has_latest_version true and hides
                // it. Android's JSONObject.getString turns a JSON boolean false into the string
                // "false".
                if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String hasLatestVersionStr = jsonObject.getString("has_latest_version");
                        if ((hasLatestVersionStr != null) && hasLatestVersionStr.equals("false")) {

                            // inflate new version app check
                            drawer.setShowUpdateApp(true);

                            DrawerLayout mDrawerLayout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
                            ListView mDrawerList = (ListView) a.findViewById(R.id.left_drawer);

                            // The drawer is re-initialised with this activity's drawer layout and
                            // list so the update item, now enabled, is inflated into the menu, and
                            // the toggle then shows a badge of "1".
                            drawer.init(a, mDrawerLayout, mDrawerList);
                            has_latest_version = false;

                            BadgeDrawerToggle bdt = drawer.getToggle();
                            if (bdt != null) {
                                bdt.setBadgeEnabled(true);
                                bdt.setBadgeText("1");
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // tell user this is not the most recent version
                Log.i("jjj", "hasLatestVersion: " + has_latest_version);
                // When the app is current, the update item is turned off and the badge is cleared
                // to empty text, undoing any earlier "not latest" result.
                if (has_latest_version) {
                    // remove new version inflation item
                    drawer.setShowUpdateApp(false);

                    BadgeDrawerToggle bdt = drawer.getToggle();
                    if (bdt != null) {
                        bdt.setBadgeEnabled(false);
                        bdt.setBadgeText("");
                    }
                }

                return false;
            }
        });

        PalmHelper.getWebDataInThread(url, childHandler);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The id is a DialogType ordinal. An id outside DialogType's range makes values()[id]
        // throw. Only the search dialog is built here; every other type goes to the superclass.
        final DialogType type = DialogType.values()[id];
        switch (type) {
            case search:
                final LinearLayout searchViewLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll, null);
                final LinearLayout searchFiltersLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
                final Dialog dialog = new Dialog(this, R.style.right_arrow_dialog_style);
                // A picked index entry becomes a Record for its category. Type 2 records open in
                // ExamActivity with the entry URL as exam_link. Others open in IndexAndRecActivity
                // on tablets or RecordActivity on phones. The search text and filter are then
                // reset before the dialog closes.
                final Handler dialogHandler = new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        IndexEntry ie = (IndexEntry) msg.obj;
                        if (ie != null) {
                            CategoriesDB catDB = CategoriesDB.getCategoriesDB(MainActivity.this);
                            Record rec = Record.createRecord(MainActivity.this, ie.getUrl(), catDB.getCategory(MainActivity.this, ie.getCatCode()), null);
                            if (ie.getSearchString() != null) {
                                rec.setSearchString(ie.getSearchString());
                            }
                            Intent recIntent = new Intent();
                            if (rec.getType(MainActivity.this) == 2) {
                                recIntent.setClass(MainActivity.this, ExamActivity.class);
                                recIntent.putExtra(IntentExtraField.record.name(), rec);
                                recIntent.putExtra(IntentExtraField.exam_link.name(), ie.getUrl());
                            } else {
                                Class clazz = (getTabMode()) ?
                                        IndexAndRecActivity.class : RecordActivity.class;
                                recIntent.setClass(MainActivity.this, clazz);
                                recIntent.putExtra(IntentExtraField.record.name(), rec);
                            }
                            startActivityForResult(recIntent, 0);

                            searchView.search("");
                            searchView.resetSearchFilter();
                            dialog.dismiss();
                        }
                        return false;
                    }
                });
                searchView = new SearchView(MainActivity.this, searchViewLL, searchFiltersLL, null,
                        dialogHandler, false, false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(searchView);
                dialog.setCanceledOnTouchOutside(true);


                // set attributes of the dialog
                // -----------------------------
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                // width and height of the dialog in pixels
                DisplayMetrics dm = getDisplayMetrics(this);
                // Size is taken from the screen density. Example: densityDpi 320 gives scale 2.0,
                // width 640 px, height 800 px, and an offset of 20 px from the right and 74 px
                // from the top.
                float scale = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
                lp.width = (int) (dm.densityDpi * 2.0f);
                lp.height = (int) (dm.densityDpi * 2.5);
                // x and y offsets of the dialog from the top right corner
                lp.x = (int) (10 * scale);
                lp.y = (int) (37 * scale);
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.dimAmount = 0.5f;
                lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                dialog.getWindow().setAttributes(lp);
                // The soft keyboard is forced open so the user can type as soon as the dialog
                // appears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Builds the preview page and asks Billing for the available in-app actions, which arrive in
     * showDialogHandler. Offline, it shows a no-connection dialog and, if content already exists,
     * opens the app behind it.
     */
    protected void showPreviewDialog() {

        final PropsLoader props = PropsLoader.getProperties(this);

        int connType = getConnectionType(this);
        if (connType == -1) {

            // no connection, tell user
            Dialog noConDialog = UBActivity.getNoConnectionDialog(this, null, true);
            noConDialog.show();

            // if already in the system
            // just open content, don't worry about
            // if there is updated content or not
            if (props.containsCustomerKey() &&
                    (new CategoryNonTabletMainListModel(this)).getNumCats() > 0) {
                showSearchIcon(this);
                init();
            }

            return;
        }

        // skip this dialog and launch the sync activity
        if (props.getPreviewStatus() == 4) {
            Log.i("jjj", "preview status is 4, setting it back to 0 and opening sync activity");

            props.setPreviewStatus(0);

            openSyncActivity(this, false, true);
            return;
        }

        final RelativeLayout pageRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.preview_dialog_rl, null);

        final RelativeLayout progressRL = (RelativeLayout) pageRL.findViewById(R.id.progress_wheel_rl);
        // The progress wheel stays visible until Billing delivers the action list to the handler
        // below.
        progressRL.setVisibility(View.VISIBLE);

        // preview message
        final TextView tv = (TextView) pageRL.findViewById(R.id.tv);

        // setup in-app action handling
        final Handler showDialogHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                String previewTitle = "";

                // get action and serialize them into a local array of actions
                final ArrayList<InAppAction> actions;
                // msg.arg1 carries the status: 1 shows the unbound no-actions message, 2 shows the
                // store no-actions message, and any other value hides those and adds one button
                // per action. The data bundle carries the action list and an optional preview
                // title.
                Bundle bundle = msg.getData();
                int status = msg.arg1;


                if (bundle != null) {
                    actions = bundle.getParcelableArrayList("ACTION_LIST");
                    previewTitle = bundle.getString(Billing.BundleKeys.PREVIEW_TITLE.name());
                } else {
                    actions = new ArrayList<InAppAction>();
                }

                progressRL.setVisibility(View.GONE);

                // setup login button, first pull from layout
                final Button loginB = (Button) pageRL.findViewById(R.id.login_b);
                loginB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // user has chosen to login, open sync activity
                        openSyncActivity(MainActivity.this, false, true);
                    }
                });

                // preview button, if exists in bundle add it, else use default title
                final Button previewB = (Button) pageRL.findViewById(R.id.preview_b);
                if (previewTitle != null && !previewTitle.equals("")) {
                    previewB.setText(previewTitle);
                }


                // setup preview button handler
                previewB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = "";
                        if (bundle != null) {
                            url = bundle.getString(Billing.BundleKeys.PREVIEW_URL.name());
                        }

                        // With no preview URL from Billing, existing content makes the preview
                        // button open the app. Offline shows the no-connection dialog. Otherwise a
                        // preview key is requested from the server.
                        if ((url == null) || (url.equals(""))) {

                            // normal preview behavior

                            // first check if content already exists
                            if ((props.containsCustomerKey()) && (new CategoryNonTabletMainListModel(MainActivity.this)).getNumCats() > 0) {

                                // preview button is really now
                                // "show main app & ignore new content"
                                showSearchIcon(MainActivity.this);
                                init();
                                return;
                            }

                            int connType = getConnectionType(MainActivity.this);
                            if (connType == -1) {

                                // no connection, tell user
                                Dialog noConDialog = UBActivity.getNoConnectionDialog(MainActivity.this, null, true);
                                noConDialog.show();
                                return;
                            }

                            // pull key for url
                            final Handler keyHandler = new Handler(new Handler.Callback() {
                                public boolean handleMessage(Message msg) {

                                    // The button is re-enabled and the wheel hidden before
                                    // parsing, so a failed request leaves the page usable for
                                    // another try.
                                    previewB.setEnabled(true);
                                    progressRL.setVisibility(View.GONE);

                                    String json = (String) msg.obj;
                                    String customer_key = null;
                                    if (json != null) {
                                        try {
                                            JSONObject jsonObj = new JSONObject(json);
                                            String status = jsonObj.getString("status");
                                            // Only status "1" yields a key. A non-empty key sets
                                            // preview status 1, is saved, and opens sync. Anything
                                            // else shows an error toast that includes the
                                            // inventory id.
                                            if (status != null && status.equals("1")) {
                                                customer_key = jsonObj.getString("customer_key");
                                            }
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    if ((customer_key != null) && (customer_key.length() > 0)) {
                                        // set preview status and customer key
                                        props.setPreviewStatus(1);
                                        props.setCustomerKey(MainActivity.this, customer_key);
                                        props.save(MainActivity.this);
                                        openSyncActivity(MainActivity.this, true, false);
                                    } else {
                                        Toast.makeText(MainActivity.this,
                                                "Error: " + (UBActivity.getInventoryId(MainActivity.this) + ".  Please contact Example Corp Support."), Toast.LENGTH_LONG).show();
                                    }
                                    return false;
                                }
                            });

                            // The button is disabled while the key request runs so repeated taps
                            // cannot start parallel requests. The URL has the form baseUrl +
                            // "apis/jop?ivid=INVENTORY&order-source=app&sf=true".
                            previewB.setEnabled(false);
                            progressRL.setVisibility(View.VISIBLE);
                            String baseUrl = props.getBaseUrl(MainActivity.this);
                            String url2 = baseUrl + "apis/jop?ivid=" + (UBActivity.getInventoryId(MainActivity.this)) + "&order-source=app&sf=true";
                            Log.i("jjj", "req preview key, url: " + url2);
                            PalmHelper.getWebDataInThread(url2, keyHandler);

                        } else {

                            // open the provided preview url
                            pwv = new PreviewWebView(MainActivity.this, url);
                            setContentView(pwv.getView());
                            hideTopControls();
                        }
                    }
                });

                final LinearLayout actionsLL = (LinearLayout) pageRL.findViewById(R.id.in_app_actions_ll);

                TextView noActionsTv = (TextView) pageRL.findViewById(R.id.no_actions_tv);
                if (status == 1) {
                    noActionsTv.setVisibility(View.VISIBLE);
                    noActionsTv.setText(R.string.no_actions_message_unbound);
                    tv.setVisibility(View.GONE);

                } else if (status == 2) {
                    noActionsTv.setVisibility(View.VISIBLE);
                    noActionsTv.setText(R.string.no_actions_message_google);
                    tv.setVisibility(View.GONE);

                } else {
                    noActionsTv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);

                    // else, if everything looks good, add available actions (if there are any)
                    for (final InAppAction action : actions) {

                        // validate button, display text should NOT be null
                        final String displayText = action.getDisplayText();
                        // Actions with no display text are skipped. Each remaining action gets its
                        // own inflated button whose click follows the same catalog-or-store rules
                        // and arg1 error mapping as processInAppAction.
                        if (displayText != null) {

                            // first, get the new buttons layout
                            FrameLayout fl = (FrameLayout) getLayoutInflater().inflate(R.layout.centrals_sign_in_buttons_fl, null);

                            // then get the button from that layout
                            Button b = (Button) fl.findViewById(R.id.centrals_sign_in_b);

                            // then set the displaytext to the button
                            b.setText(displayText);

                            // set up the purchase in-app action for this button
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (action.getType() == InAppAction.InAppActionType.catalog) {
                                        cwv = new CatalogWebView(MainActivity.this, action.getUrl());
                                        setContentView(cwv.getView());
                                        hideTopControls();
                                    } else {
                                        Billing.launchGooglePlay(MainActivity.this, action, new Handler(new Handler.Callback() {
                                            public boolean handleMessage(Message msg) {
                                                String errorMessage = null;

                                                if (msg.arg1 == 1) {
                                                    errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
                                                } else if (msg.arg1 == 2) {
                                                    errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_2);

                                                } else if (msg.arg1 == 3) {
                                                    errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_3);

                                                }

                                                if (errorMessage != null) {
                                                    showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message msg) {
                                                            // close app
                                                            finish();
                                                            return false;
                                                        }
                                                    }));
                                                }

                                                return false;
                                            }
                                        }));
                                    }
                                }
                            });

                            actionsLL.addView(fl);
                        }
                    }
                }

                return false;
            }
        });

        // Set preview message
        String fullAppName = getString(R.string.full_app_name);
        String previewMsg = getString(R.string.preview_message);
        // The FULL_APP_NAME placeholder in the preview text is replaced with the app's full name
        // before the text is shown.
        previewMsg = previewMsg.replace("FULL_APP_NAME", fullAppName);
        tv.setText(previewMsg);

        // The page becomes the content, and the drawer and search are hidden, before the actions
        // arrive, so the user sees the progress wheel in the meantime.
        setContentView(pageRL);
        hideTopControls();

        // actually execute the process to get available in-app actions
        // results will be returned to the showDialogHandler handler
        Billing.getInAppActions(this, showDialogHandler);

    }


    /**
     * Opens the sign-in page at the stored PRE_KEY_ACTIVATE_URL inside a dialog. Tablets use the
     * default dialog style and phones the large style. Offline, only the no-connection dialog is
     * shown.
     */
    private void showActivatePreviewKeyDialog(final UBActivity a) {

        final int connType = getConnectionType(a);
        if (connType == -1) {

            // no connection, tell user
            Dialog noConDialog = getNoConnectionDialog(a, null, true);
            noConDialog.show();
            return;
        }

        PropsLoader props = PropsLoader.getProperties(a);
        String url = props.getProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, "");
        final Dialog dialog;
        if (getTabMode()) {
            dialog = new Dialog(a);
        } else {
            dialog = new Dialog(a, R.style.large_dialog_style);
        }

        final Handler activateCallBack = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                String json = (String) msg.obj;

                Log.i("jjj", "json " + json);

                // A reply with customer_key and key_status stores the key. "inactive" sets status
                // 2 and "active" sets status 3, while any other status leaves it unchanged. The
                // key is saved and sync opens in every case. Null, empty or unparsable replies do
                // nothing but close the dialog.
                if (json != null && (json.length() > 0)) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        String keyString = jsonObj.getString("customer_key");
                        String keyStatus = jsonObj.getString("key_status");

                        PropsLoader props = PropsLoader.getProperties(a);
                        props.setCustomerKey(a, keyString);

                        if (keyStatus.equalsIgnoreCase("inactive")) {
                            props.setPreviewStatus(2);
                        } else if (keyStatus.equalsIgnoreCase("active")) {
                            props.setPreviewStatus(3);
                        }

                        props.save(a);

                        openSyncActivity(a, true, false);


                    } catch (JSONException ex) {

                    }
                }

                dialog.dismiss();
                return false;
            }
        });


        // Send user to login page, and setup callback to handle the results
        SyncActivity.showSignInDialog(this, dialog, url, activateCallBack);
    }


    /**
     * Receives Billing's store results. msg.what 2 is an error, shown only when msg.obj has text,
     * and never opens key activation. 1 means not yet purchased. Any other value opens the
     * activation dialog.
     */
    private Handler postBillingHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {


            boolean showDialog = false;
            Log.i("UB_BILLING", "doActResult msg.what[" + msg.what + "]");
            boolean product_not_yet_purchased = (msg.what == 1);
            boolean error = (msg.what == 2);

            if (error) {
                if (msg.obj != null) {
                    showInAppErrorMessageDialog((MainActivity.this), (String) msg.obj, null);
                }
                showDialog = false;

            } else if (!product_not_yet_purchased) {
                showDialog = true;
            }

            if (showDialog) {
                // show the activate key dialog
                Log.i("UB_BILLING", "about to show activate key dialog");
                showActivatePreviewKeyDialog(MainActivity.this);

            } else {

                // Without the dialog, preview status 0 or 1 shows the preview page again. Any
                // other status opens the app. Example: an error arriving while the status is 3
                // shows the message and then runs init.
                PropsLoader props = PropsLoader.getProperties(getApplicationContext());
                int currentPreviewStatus = props.getPreviewStatus();
                if (currentPreviewStatus == 0 ||
                        currentPreviewStatus == 1) {
                    Log.i("UB_BILLING", "coming back from google play intent, product not purchased yet, about to show preview dialog");
                    // show the preview dialog again
                    showPreviewDialog();

                } else {
                    Log.i("UB_BILLING", "coming back from google play intent, product PURCHASED, starting app");
                    // show search icon now that we will be starting app
                    showSearchIcon(MainActivity.this);
                    init();
                }
            }

            return false;
        }
    });


    /**
     * Due to material design library, Toolbars are now used instead of ActionBars.
     * Toolbars don't have much in the way of customization, so we have to hide the top right
     * title and setup our own layout in the action bar custom view which is what is shown in
     * medline as well.
     */
    private void setupTabletActionBar() {

        // The standard title is hidden and replaced by the shared action_bar_title layout, whose
        // icon is tinted white and opens sync when tapped.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService
                (this.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) inflator.inflate(R.layout.action_bar_title, null);

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams
                (Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        ImageView iv = (ImageView) v.findViewById(R.id.title_icon);

        // set ab so that it always looks white
        iv.setColorFilter(Color.WHITE);

        // title icon click opens sync
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOpenSync();
            }
        });

        getSupportActionBar().setCustomView(v);
    }

    /**
     * The phone bar uses the same custom title layout but shows the banner image instead, and its
     * icon has no click action.
     */
    private void setupPhoneActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService
                (this.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) inflator.inflate(R.layout.action_bar_title, null);

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams
                (Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        ImageView iv = (ImageView) v.findViewById(R.id.title_icon);

        iv.setImageResource(R.drawable.img_unbound_medicine_banner_white);
        getSupportActionBar().setCustomView(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A null item is reported as handled, so it never reaches the superclass.
        if (item == null) {
            return true;
        }

        if (item.getItemId() == R.id.action_search) {
            showSearchDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On tablets the managed search dialog is reused, so its text is cleared first, when the view
     * exists, to avoid showing the last query. Phones open SearchActivity instead.
     */
    private void showSearchDialog() {

        if (getTabMode()) {
            if (searchView != null) {
                searchView.clearEditText();
            }

            showDialog(DialogType.search.ordinal());

        } else {
            // Send data to search activity
            Intent searchIntent = new Intent();
            searchIntent.setClass(this, SearchActivity.class);
            startActivityForResult(searchIntent, 0);
        }
    }

    /**
     * The flag is static, so this also affects the next menu build of any other MainActivity
     * instance.
     */
    public static void showSearchIcon(Activity a) {
        showActionSearch = true;
        a.invalidateOptionsMenu();
    }

    /**
     * The search flag is set even when no drawer exists. The drawer indicator and the custom
     * action bar view are restored only when the drawer is present.
     */
    public void showTopControls() {

        showActionSearch = true;

        // show front ActionBar
        if (drawer != null) {

            // show drawer
            BadgeDrawerToggle adt = drawer.getToggle();
            if (adt != null) {
                adt.setDrawerIndicatorEnabled(true);
            }

            // show front ActionBar
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowCustomEnabled(true);
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Used whenever a web view or the preview page takes over the screen. It clears the search
     * flag and, when a drawer exists, hides the drawer indicator, up arrow and custom bar view.
     */
    public void hideTopControls() {

        showActionSearch = false;

        // hide front ActionBar
        if (drawer != null) {

            // hide drawer
            BadgeDrawerToggle adt = drawer.getToggle();
            if (adt != null) {
                adt.setDrawerIndicatorEnabled(false);
            }

            // hide front ActionBar
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setDisplayShowCustomEnabled(false);
            }

        }

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        Log.i("jjj", "MainActivity, onCreateOptionsMenu, showActionSearch: " + MainActivity.showActionSearch);
        // Sets up search icon to show depending on showActionSearch value
        menu.findItem(R.id.action_search).setVisible(MainActivity.showActionSearch);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Set after super.onStop(), so CatsView and other readers see the activity as inactive
        // while it is stopped.
        activityIsActive = false;

        if (catsView != null) {
            catsView.setActivityIsActive(false);
        }
        Log.i("jjj", "activityIsActive: " + activityIsActive);
    }

    @Override
    public void onBackPressed() {
        Log.i("jjj", "MainActivity, onBackPressed");
        // The catalog view is checked before the preview view. When neither has history left, the
        // field is cleared and the activity finishes and restarts itself with the bypass extra, so
        // the new instance skips the splash screen.
        if (cwv != null) {
            if (cwv.canGoBack()) {

                cwv.goBack();
            } else {

                // finish this activity
                cwv = null;
                finish();

                // restart new activity with clean splash screen
                Intent i = new Intent();
                i.setClass(this, MainActivity.class);
                i.putExtra(UBActivity.IntentExtraField.bypass_splash_screen.name(), UBActivity.IntentExtraField.bypass_splash_screen.name());
                startActivity(i);
            }
        } else if (pwv != null) {
            if (pwv.canGoBack()) {

                pwv.goBack();
            } else {

                // finish this activity
                pwv = null;
                finish();

                // restart new activity with clean splash screen
                Intent i = new Intent();
                i.setClass(this, MainActivity.class);
                i.putExtra(UBActivity.IntentExtraField.bypass_splash_screen.name(), UBActivity.IntentExtraField.bypass_splash_screen.name());
                startActivity(i);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("jjj", "MainActivity, onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    // set each cat program state to ready
    // this will ensure there is not an animation player going on
    // this is used for when coming back from code outside app so
    // int down state is not left on
    private void initCatDownloadStates(){
        // Does nothing before init has created catsView.
        if(catsView != null){
            catsView.initCatDownloadStates(this);
        }
    }

    /**
     * Called from the profile listener and from onActivityResult. It only notifies the categories
     * model, and does nothing before init has built catsView.
     */
    private void refreshBadgeUI(){
        Log.i("jjj", "refreshing badges for main activity");
        if(catsView != null){
            catsView.notifyCatsModelDataChanged();
        }
    }
}
