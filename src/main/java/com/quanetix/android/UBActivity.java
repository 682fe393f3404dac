/*
 * Serves as the base activity of the app and as a set of static helpers that other screens call.
 * Each instance binds the billing service on create and unbinds it on destroy, builds the settings
 * drawer when its layout has one, and passes special results (exit_app, go_home, iap_buy,
 * sync_start) down the activity stack until they reach the screen that ends them. Static fields
 * cache feature flags read from res.db and the categories; recheckResources refreshes them and the
 * first onCreate or hasNotesResource call reads them. Network and file work runs on a new thread
 * and posts its answer back to the main thread through a Handler.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingStandInService;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuJournal;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * Base of every screen: the shared extras, dialogs and menu ids, the drawer, the billing service,
 * the app-type flags and the static helpers (directories, device, connection, navigation).
 * The constructor does no Context work, since NavDrawer extends this class and is built with new.
 */
public class UBActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	/** Keys of the extras the screens pass to each other (sync_notification and widget_search are also actions). */
	public enum IntentExtraField {
		/**
		 * The constants serve as keys through name(), so renaming one changes the key that sender
		 * and receiver must share.
		 */
		bypass_splash_screen, category, deck_id, dif_category, enable_top_back, exam_link, exit_app,
		favorites_or_history_or_notes, go_home, goto_favs_history, goto_search, iap_buy, iap_login_syncing,
		image_link_info, index_node, initial_syncing_done, medl_cit_list_type, medl_journals, medl_title, medl_url,
		medline_citation, notes_edit, notes_list, notes_record, preview_syncing, record, reset_app,
		search_data, sync_check, sync_notification, sync_start, update_decks_from_web,
		update_journals_from_web, url, widget_search
	}

	/** Ids for showDialog/onCreateDialog: the ordinal is the id. */
	public enum DialogType { search, no_connection, mem_card_unavailable, memory_ran_out }

	/** Menu item ids added by addMenuItem: the ordinal is the id. */
	public enum MenuType { find_on_page, update_content, survey }

	/**
	 * Returned by FavoritesOnlyActivity.getApplicationType to pick the favorites filter choices.
	 */
	public enum ApplicationType { SINGLE_CHANNEL, MULTI_CHANNEL_NO_PRIME, MULTI_CHANNEL_PRIME, PRIME_STANDALONE }

	/** Resource types in res.db that turn features on. */
	private static final String NOTES_RES_TYPE = "NTS";
	private static final String BLUE_NOTES_RES_TYPE = "MBN";
	/** res.db ids of the device-bound resources (decoded through utility.DanFish only). */
	private static final int DEVICE_BOUND_FIRST_ID = 20001;
	/**
	 * The range is inclusive: testDRM reads every id from 20001 through 29999.
	 */
	private static final int DEVICE_BOUND_LAST_ID = 29999;

	/** Set by onActivityResult of the screens a child screen returned to. */
	static boolean comingBack = false;

	// cached flags, refreshed by recheckResources
	private static boolean resourcesChecked = false;
	/**
	 * These hold false until resourcesChecked is true; hasBlueNotesResource and hasFulltextSearch
	 * return them without reading first.
	 */
	private static boolean notesResource = false;
	private static boolean blueNotesResource = false;
	private static boolean fulltextSearch = false;
	/**
	 * Null means not yet counted; isSingleChannel fills it in and recheckResources clears it.
	 */
	private static Boolean singleChannel = null;

	protected NavDrawer drawer = null;
	protected CatsView catsView = null;
	protected FavsAndHistoryMiniView favsAndHistoryMiniView = null;
	protected SwipeRefreshLayout swipeLayout = null;
	protected SplashScreen splashScreen = null;

	/**
	 * Set on connect and cleared on disconnect, so callers of getBillingService must expect null.
	 */
	private IInAppBillingService billingService = null;
	/**
	 * Records whether bindService succeeded, so that onDestroy only unbinds a bound connection.
	 */
	private boolean billingBound = false;
	private ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			billingService = IInAppBillingService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	public UBActivity() {
		super();
	}

	/** The splash page a home screen shows while it starts. */
	public class SplashScreen {
		/**
		 * Sets the splash layout on the enclosing activity.
		 */
		public void setContent() {
			setContentView(R.layout.splash_screen_rl);
		}

		public int getDuration() {
			return 1500;
		}
	}

	/** Runs the settings drawer's items. */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		private NavDrawer navDrawer;

		public DrawerItemClickListener(NavDrawer navDrawer) {
			this.navDrawer = navDrawer;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The drawer closes first, so the chosen screen or dialog is not covered by it.
			NavDrawerItem item = (NavDrawerItem) parent.getItemAtPosition(position);
			DrawerLayout dl = navDrawer.getDrawerLayout();
			if (dl != null) {
				dl.closeDrawers();
			}
			UBActivity a = UBActivity.this;
			DrawerType type = item.getDrawerType();
			switch (type) {
				case UPDATE_CONTENT:
					((UBAndroid) getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
							UBAndroid.AnalyticsAction.update.name(), a.getClass().getSimpleName(), "");
					// Checks the connection first; without one the no-connection dialog shows
					// instead of the sync screen.
					callOpenSync(true, null);
					break;
				case UPDATE_APP:
					openStorePage(a, getPackageName());
					break;
				case MANAGE_CONTENT:
				case GET_SUPPORT:
				case GIVE_FEEDBACK:
				case RATE_THIS_APP:
				case ABOUT_US:
				case UNBOUND_APPS:
					PropsLoader props = PropsLoader.getProperties(a);
					String platform = getPlatform(a);
					// For example, creator id abc, platform an and build 2.7.58 give
					// abc_an_2.7.58.
					String appIdStr = PropsLoader.getCreatorId(a) + "_" + platform + "_" + getBuildString(a);
					performGeneralAppDrawerTasks((UBAndroid) getApplication(), a, type, props.getBaseUrl(a),
							appIdStr, platform, props.getCustomerKey(), null);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		splashScreen = new SplashScreen();
		// The flags are read once per process; later screens reuse them until recheckResources
		// runs again.
		if (!resourcesChecked) {
			recheckResources(this);
		}
		// the Play billing service (on this build its stand-in, which answers unpaid)
		billingBound = bindService(new Intent(this, PlayBillingStandInService.class), billingConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unbinding a connection that was never bound throws IllegalArgumentException, hence the
		// flag.
		if (billingBound) {
			unbindService(billingConnection);
			billingBound = false;
		}
		super.onDestroy();
	}

	/** Builds the screen; the subclasses that have one override it. */
	protected void init() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer and its toggle exist only after setUpActionBar found a drawer layout.
		if (drawer != null && drawer.getToggle() != null) {
			drawer.getToggle().syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawer != null && drawer.getToggle() != null) {
			drawer.getToggle().onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a drawer the Home item falls through to the superclass.
		if (item.getItemId() == android.R.id.home && drawer != null && drawer.getToggle() != null
				&& drawer.getToggle().onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * exit_app closes every screen down to the launcher's; a go_home, iap_buy or sync_start result
	 * (code 1) is passed on until it reaches the home screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// No intent, or an intent without extras, forwards nothing.
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras != null) {
			// exit_app is passed on whatever the result code, and also from the home screen, so
			// every screen finishes in turn.
			if (extras.getString(IntentExtraField.exit_app.name()) != null) {
				setResult(RESULT_FIRST_USER, intent);
				finish();
			} else if (resultCode == RESULT_FIRST_USER && !getIsHomeActivity(this)
					&& (extras.getString(IntentExtraField.go_home.name()) != null
					|| extras.get(IntentExtraField.iap_buy.name()) != null
					|| extras.getString(IntentExtraField.sync_start.name()) != null)) {
				// The intent goes on unchanged, so the parent sees the same extras and repeats
				// this until the home screen, where getIsHomeActivity stops it.
				setResult(RESULT_FIRST_USER, intent);
				finish();
			}
		}
		// Always reached, so the framework and fragments still get the result.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is a DialogType ordinal; an id past the last constant throws
		// ArrayIndexOutOfBoundsException, and search and memory_ran_out go to the superclass.
		switch (DialogType.values()[id]) {
			case no_connection:
				return getNoConnectionDialog(this);
			case mem_card_unavailable:
				return new AlertDialog.Builder(this).setMessage(R.string.mem_card_unavailable_message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is not cancelable, so OK, which ends the screen, is
								// the only way out of it.
								finish();
							}
						}).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/** Pull-to-refresh: checks for an update unless one is still running. */
	@Override
	public void onRefresh() {
		// Stops the spinner at once, since no callback will come to stop it.
		if (isStillUpdatingWithToast(this)) {
			swipeLayout.setRefreshing(false);
			return;
		}
		callOpenSync(true, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The callback comes later, so swipeLayout is checked again.
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(false);
				}
				return false;
			}
		}));
	}

	/** After setContentView: the settings drawer, where the layout has one, and the home button. */
	public void setUpActionBar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
		// Both views must be present; otherwise only the home button is set up and drawer stays
		// null.
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		if (drawerLayout == null || drawerList == null) {
			return;
		}
		// The NavDrawer is built with the application context, while init receives this activity.
		drawer = new NavDrawer(getApplicationContext());
		drawer.init(this, drawerLayout, drawerList);
		drawerList.setOnItemClickListener(new DrawerItemClickListener(drawer));
		drawer.getToggle().syncState();
	}

	/** Update content: opens the sync screen. */
	public void callOpenSync() {
		// Skips the connection check, so the sync screen opens at once.
		callOpenSync(false, null);
	}

	/**
	 * With checkFirst, checks the connection first (off the main thread) and tells the user when
	 * there is none; h (may be null) gets a message once the sync screen is opened or not.
	 */
	public void callOpenSync(final boolean checkFirst, final Handler h) {
		if (!checkFirst) {
			openSyncActivity(this);
			if (h != null) {
				h.sendEmptyMessage(0);
			}
			return;
		}
		// Created on the calling thread, so the answer is handled on that thread, where the dialog
		// or the sync screen is started.
		final Handler resultHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == -1) {
					getNoConnectionDialog(UBActivity.this).show();
				} else {
					openSyncActivity(UBActivity.this);
				}
				if (h != null) {
					h.sendEmptyMessage(0);
				}
				return false;
			}
		});
		// The connection check runs on a new thread, which sends -1 when offline and 0 otherwise.
		new Thread(new Runnable() {
			@Override
			public void run() {
				resultHandler.sendEmptyMessage(getConnectionType(UBActivity.this) == -1 ? -1 : 0);
			}
		}).start();
	}

	/** True, with a toast, while a sync or a category or deck update runs. */
	public boolean isStillUpdatingWithToast(Context c) {
		PropsLoader props = PropsLoader.getProperties(c);
		// The properties hold strings; a missing property counts as "false".
		if (props.getProperty(PropsLoader.Property.syncing, "false").equals("true")
				|| props.getProperty(PropsLoader.Property.cats_updating, "false").equals("true")
				|| props.getProperty(PropsLoader.Property.decksupdating, "false").equals("true")) {
			Toast.makeText(c, R.string.still_updating_message, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * The licence check at launch. Every device-bound resource in res.db must decode, through
	 * utility.DanFish, for this device and key into a licence naming both; one that does not fails
	 * the check. No key fails it too.
	 */
	public boolean testDRM(Context c, String deviceId, String customerKey) {
		// A null or empty key or device id fails at once, before res.db is touched.
		if (customerKey == null || customerKey.length() == 0 || deviceId == null || deviceId.length() == 0) {
			return false;
		}
		ResourceDB resDB = ResourceDB.getResourceDB(c);
		// No res.db file means there are no resources to check, and that fails the check.
		if (resDB.getDBFile() == null) {
			return false;
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			// The database is opened read-only, since the check only reads ids.
			db = SQLiteDatabase.openDatabase(resDB.getDBFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
			// Only the ids are collected here; each resource is read through ResourceDB after this
			// database is closed.
			cur = db.rawQuery("SELECT id FROM " + ResourceDB.DB_TABLE_NAME + " WHERE id >= ? AND id <= ?",
					new String[] { "" + DEVICE_BOUND_FIRST_ID, "" + DEVICE_BOUND_LAST_ID });
			while (cur.moveToNext()) {
				ids.add(cur.getInt(0));
			}
		} catch (SQLiteException e) {
			Log.e("ub", "testDRM: " + e);
			// A database error fails the check, and the finally block still closes the cursor and
			// the database.
			return false;
		} finally {
			if (cur != null) cur.close();
			if (db != null) db.close();
		}
		// With no device-bound rows the loop does nothing and the check passes.
		for (int id : ids) {
			ResourceRec rec = resDB.getResourceByID(c, id);
			String licence = (rec == null) ? null : rec.getBlobAsString();
			// These are plain substring tests: the decoded text must contain both the key and the
			// device id.
			if (licence == null || !licence.contains(customerKey) || !licence.contains(deviceId)) {
				Log.w("ub", "testDRM: device-bound resource " + id + " does not decode for this device and key");
				return false;
			}
		}
		return true;
	}

	/** Deletes the content and the settings, then starts the app afresh. */
	public void deleteContentAndRestart(Handler h) {
		// Both folders are deleted first; then the singletons are reset and the feature flags read
		// again from the emptied content.
		deleteDir(new File(getDataDir(this)));
		deleteDir(new File(getAppDir(this)));
		PropsLoader.resetInstance();
		ResourceDB.resetInstance();
		CategoriesDB.resetInstance();
		recheckResources(this);
		if (h != null) {
			h.sendEmptyMessage(0);
		}
		finish();
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	/** Reminder shown when the last update is more than 30 days old. */
	public void showYouShouldSyncDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.you_should_sync_message)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callOpenSync();
					}
				})
				.setNegativeButton(R.string.later, null).show();
	}

	public void addMenuItem(Menu menu, MenuType type, String title, int iconRes) {
		// The MenuType ordinal is the item id, so item ids are compared against ordinals.
		MenuItem mi = menu.add(Menu.NONE, type.ordinal(), Menu.NONE, title);
		mi.setIcon(iconRes);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	public void activateSuperUser() {
		PropsLoader.getProperties(this).setSuperUser("true", this);
		// invalidateOptionsMenu makes the menu build again, now with the new setting.
		invalidateOptionsMenu();
	}

	/** The bound Play billing service, or null while it is not connected. */
	public IInAppBillingService getBillingService() {
		return billingService;
	}

	// ---- directories ----

	/** The private folder of unbound.properties and the profile, recreated when missing; ends with '/'. */
	public static String getAppDir(Context c) {
		// mkdirs on every call recreates the folder after deleteContentAndRestart removed it; its
		// result is not checked.
		File dir = new File(c.getFilesDir(), "app");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** The content folder (cats.db, res.db, the category databases); ends with '/'. */
	public static String getDataDir(Context c) {
		// Uses external app storage when there is one, else a data folder under internal storage.
		File ext = c.getExternalFilesDir(null);
		File dir = (ext != null) ? ext : new File(c.getFilesDir(), "data");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static String getDataTempDir(Context c) {
		// Only builds the path; the tmp folder is not created here.
		return getDataDir(c) + "tmp/";
	}

	/** Where downloads wait until they are complete. */
	public static String getLoadingDir(String dataDir) {
		return dataDir + "loading/";
	}

	/** Deletes the folder and all in it; "" on success, else what failed. */
	public static String deleteDir(File dir) {
		// A missing folder is not an error.
		if (!dir.exists()) {
			return "";
		}
		String err = "";
		// listFiles returns null on an I/O error or for a non-folder; then only the folder itself
		// is deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Subfolders are emptied first, since a folder must be empty before it can be
				// deleted; errors from every level are joined into one string.
				err += f.isDirectory() ? deleteDir(f) : (f.delete() ? "" : "could not delete " + f + ". ");
			}
		}
		if (!dir.delete()) {
			err += "could not delete " + dir + ". ";
		}
		return err;
	}

	// ---- device and build ----

	public static String getDeviceID(Context c) {
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes "", which testDRM then rejects.
		return (id == null) ? "" : id;
	}

	public static String getDeviceType(Context c) {
		return Build.MODEL;
	}

	public static String getBuildUser() {
		return Build.USER;
	}

	/** The account's user name, as the server last told it. */
	public static String getUsername(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.acct_info_username, "");
	}

	/** The account's e-mail address, else its user name. */
	public static String getAccountInfo(Context c) {
		PropsLoader props = PropsLoader.getProperties(c);
		String email = props.getProperty(PropsLoader.Property.acct_info_email, "");
		// For example, an empty stored e-mail and the user name user1 give user1.
		return (email.length() > 0) ? email : props.getProperty(PropsLoader.Property.acct_info_username, "");
	}

	/** Asks the server for the account's e-mail and user name and stores them; h (may be null) is told when done. */
	public static void updateAccountInfo(final Context c, final Handler h) {
		final PropsLoader props = PropsLoader.getProperties(c);
		// A POST to the base URL plus apis, with cmd=acctinfo and the customer key.
		final String url = props.getBaseUrl(c) + "apis";
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("cmd", "acctinfo");
		params.put("ck", props.getCustomerKey());
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = null;
				try {
					// The request runs on the new thread; a failure leaves json null.
					json = HttpConnectivity.httpPost(url, params);
				} catch (IOException e) {
					Log.e("ub", "updateAccountInfo: " + e);
				}
				final String reply = json;
				// Parsing and storing happen back on the main thread.
				main.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A null or malformed reply is caught below: nothing is stored, but h
							// is still told.
							JSONObject jo = new JSONObject(reply);
							// Only status 1 stores anything; optInt gives 0 when the status is
							// missing.
							if (jo.optInt("status") == 1) {
								PropsLoader p = PropsLoader.getProperties(c);
								p.setProperty(PropsLoader.Property.acct_info_email, jo.optString("email"));
								p.setProperty(PropsLoader.Property.acct_info_username, jo.optString("username"));
								p.save(c);
							}
						} catch (JSONException | NullPointerException e) {
							Log.i("ub", "updateAccountInfo: no account info");
						}
						if (h != null) {
							h.sendEmptyMessage(0);
						}
					}
				});
			}
		}).start();
	}

	/** The installed build's version name, e.g. "2.7.58". */
	public static String getBuildString(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to the version name built into the app.
			return BuildConfig.VERSION_NAME;
		}
	}

	/** "antab" on tablets, "an" on phones. */
	public static String getPlatform(Context c) {
		return getTabMode() ? "antab" : "an";
	}

	public static String getPartnerId(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.partner_id, "");
	}

	public static String getInventoryId(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.inventory_id, "");
	}

	// ---- screen ----

	/** Tablet layouts when the screen's smallest width is at least 600dp. */
	public static boolean getTabMode() {
		// Reads the system resources rather than an activity's, so no Context is needed; a
		// 600dp-wide tablet is in tab mode and a 411dp phone is not.
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isLandscape(Context c) {
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static DisplayMetrics getDisplayMetrics(Activity a) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	// ---- app type and features ----

	/** One category in the list (not counting a single-category product that keeps its list). */
	public static boolean isSingleChannel(Context c) {
		return isSingleChannel(c, false);
	}

	/** recheck: count the categories again rather than use the cached answer. */
	public static boolean isSingleChannel(Context c, boolean recheck) {
		// Cached after the first count; recheck, or a recheckResources call, forces a new count.
		if (singleChannel == null || recheck) {
			ArrayList<Category> cats = new ArrayList<Category>();
			CategoryListModel.collectCats(cats, c);
			// For example, a Medical Letter app with one category still counts as not single
			// channel.
			singleChannel = (cats.size() == 1) && !isMedicalLetterApp(c);
		}
		return singleChannel;
	}

	/** The literature-only product. */
	public static boolean isMedlApp(Context c) {
		// The creator id is compared without regard to case.
		return PropsLoader.getCreatorId(c).equalsIgnoreCase("medl");
	}

	public static boolean isMedicalLetterApp(Context c) {
		return c.getResources().getBoolean(R.bool.medical_letter_app);
	}

	/** Preview and in-app purchase offered. */
	public static boolean appIsPreviewable(Context c) {
		return c.getResources().getBoolean(R.bool.app_is_previewable);
	}

	/** Purchases go to the store's test system (debug builds). */
	public static boolean isSandbox(Context c) {
		return BuildConfig.DEBUG;
	}

	private static String getLoginMethod(Context c) {
		// A stored login_method overrides the default in the app's strings.
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.login_method, c.getString(R.string.login_method));
	}

	public static boolean isRegistrationApp(Context c) {
		return getLoginMethod(c).equals("registration");
	}

	public static boolean isOptionalRegistrationApp(Context c) {
		return getLoginMethod(c).equals("optional_registration");
	}

	public static boolean isUsernamePasswordApp(Context c) {
		return getLoginMethod(c).equals("username_password");
	}

	public static boolean hasNotesResource(Context c) {
		// The first call reads the flags if no screen has read them yet.
		if (!resourcesChecked) {
			recheckResources(c);
		}
		return notesResource;
	}

	public static boolean hasBlueNotesResource() {
		return blueNotesResource;
	}

	public static boolean hasFulltextSearch() {
		return fulltextSearch;
	}

	/** Reads the feature flags again (after a sync). */
	public static void recheckResources(Context c) {
		ResourceDB resDB = ResourceDB.getResourceDB(c);
		notesResource = resDB.getResourceByType(c, NOTES_RES_TYPE) != null;
		blueNotesResource = resDB.getResourceByType(c, BLUE_NOTES_RES_TYPE) != null;
		fulltextSearch = CategoriesDB.getHasFullText(c);
		// Cleared so that the next isSingleChannel counts the categories again.
		singleChannel = null;
		resourcesChecked = true;
	}

	public static String getFavoritesString(Context c) {
		return c.getString(R.string.favorites);
	}

	/** The app's home: MainActivity, or in the literature-only app the literature screen MainActivity opened. */
	public static boolean getIsHomeActivity(UBActivity a) {
		if (a instanceof MainActivity) {
			return true;
		}
		// getCallingActivity is non-null only for a screen started for a result, as
		// openMedlineActivity does.
		ComponentName caller = a.getCallingActivity();
		// In the literature-only app, a literature screen that MainActivity opened for a result
		// also counts as home.
		return isMedlApp(a) && (a instanceof MedlineTabActivity) && caller != null
				&& caller.getClassName().equals(MainActivity.class.getName());
	}

	// ---- connection and dialogs ----

	/** The active network's type, or -1 when offline. */
	public static int getConnectionType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
		// The value is a ConnectivityManager type constant such as TYPE_WIFI; callers here only
		// test it against -1.
		return (ni == null || !ni.isConnected()) ? -1 : ni.getType();
	}

	public static Dialog getNoConnectionDialog(Activity a) {
		return getNoConnectionDialog(a, null, true);
	}

	/** h (may be null) gets a message when the dialog closes. */
	public static Dialog getNoConnectionDialog(Activity a, final Handler h, boolean cancelable) {
		AlertDialog d = new AlertDialog.Builder(a).setTitle(R.string.no_connection_title)
				.setMessage(R.string.no_connection_message).setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, null).create();
		// h is messaged on every dismissal, whether by OK, by Back or by touching outside.
		d.setOnDismissListener(dismissMessenger(h));
		return d;
	}

	public static void showMessageDialog(Activity a, String message, Handler h) {
		AlertDialog d = new AlertDialog.Builder(a).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		d.setOnDismissListener(dismissMessenger(h));
		d.show();
	}

	public static void showInAppErrorMessageDialog(Activity a, String message, Handler h) {
		AlertDialog d = new AlertDialog.Builder(a).setTitle(R.string.in_app_error_title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		d.setOnDismissListener(dismissMessenger(h));
		d.show();
	}

	/** A web page in a dialog. */
	public static void showWebDialog(Activity a, String url, Handler h) {
		WebView wv = new WebView(a);
		// JavaScript is turned on, and the plain WebViewClient keeps links loading inside the
		// dialog's view rather than in a browser.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(url);
		AlertDialog d = new AlertDialog.Builder(a).setView(wv)
				.setPositiveButton(android.R.string.ok, null).create();
		d.setOnDismissListener(dismissMessenger(h));
		d.show();
	}

	private static DialogInterface.OnDismissListener dismissMessenger(final Handler h) {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (h != null) {
					h.sendEmptyMessage(0);
				}
			}
		};
	}

	public static void setViewEnabled(ViewGroup vg, boolean enabled) {
		setViewEnabled(vg, enabled, false);
	}

	/** Enables or disables every view below vg, and vg itself when withGroup. */
	public static void setViewEnabled(ViewGroup vg, boolean enabled, boolean withGroup) {
		if (withGroup) {
			vg.setEnabled(enabled);
		}
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			// Every child is set; groups are then walked with withGroup false, since the group
			// itself has just been set.
			v.setEnabled(enabled);
			if (v instanceof ViewGroup) {
				setViewEnabled((ViewGroup) v, enabled, false);
			}
		}
	}

	public static void emailLaunch(String address, Context c) {
		// The mailto: prefix is added only when it is missing; phoneLaunch does the same with
		// tel:.
		startOutside(c, new Intent(Intent.ACTION_SENDTO, Uri.parse(address.startsWith("mailto:") ? address : "mailto:" + address)));
	}

	public static void phoneLaunch(String number, Context c) {
		startOutside(c, new Intent(Intent.ACTION_DIAL, Uri.parse(number.startsWith("tel:") ? number : "tel:" + number)));
	}

	private static void startOutside(Context c, Intent i) {
		if (!(c instanceof Activity)) {
			// Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			c.startActivity(i);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(c, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static void openStorePage(Context c, String pkg) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		// When no store app handles market: links, the web store page opens instead.
		if (i.resolveActivity(c.getPackageManager()) == null) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
		}
		startOutside(c, i);
	}

	/**
	 * The settings items shared by the drawer and the literature profile: support, feedback,
	 * about, the list of apps and content management are server pages; rate opens the store.
	 */
	public static void performGeneralAppDrawerTasks(UBAndroid app, Activity act, DrawerType type, String baseURL,
			String appIdStr, String platform, String customerKey, Handler h) {
		String page = null;
		UBAndroid.AnalyticsAction action = null;
		// page picks a server page and action an analytics event; MANAGE_CONTENT logs nothing and
		// RATE_THIS_APP has no page.
		switch (type) {
			case GET_SUPPORT: page = "support"; action = UBAndroid.AnalyticsAction.support; break;
			case GIVE_FEEDBACK: page = "feedback"; action = UBAndroid.AnalyticsAction.feedback; break;
			case ABOUT_US: page = "about"; action = UBAndroid.AnalyticsAction.about_us; break;
			case UNBOUND_APPS: page = "apps"; action = UBAndroid.AnalyticsAction.all_apps; break;
			case MANAGE_CONTENT: page = "manage-content"; break;
			case RATE_THIS_APP: action = UBAndroid.AnalyticsAction.rate_app; break;
			// Any other drawer type does nothing here, and h is not messaged.
			default: return;
		}
		if (app != null && action != null) {
			app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings, action.name(), act.getClass().getSimpleName(), "");
		}
		// Only RATE_THIS_APP arrives here without a page.
		if (page == null) {
			openStorePage(act, act.getPackageName());
			if (h != null) {
				h.sendEmptyMessage(0);
			}
		} else {
			// For example, page about, appIdStr abc_an_2.7.58 and platform an give baseURL
			// followed by apis/about?app=abc_an_2.7.58&pl=an&ck= and the key.
			showWebDialog(act, baseURL + "apis/" + page + "?app=" + appIdStr + "&pl=" + platform + "&ck=" + customerKey, h);
		}
	}

	// ---- navigation ----

	public static void openSyncActivity(Activity a) {
		openSyncActivity(a, false, false);
	}

	public static void openSyncActivity(Activity a, boolean previewSyncing, boolean iapLoginSyncing) {
		Intent i = new Intent(a, SyncActivity.class);
		if (previewSyncing) {
			// The value is the extra's own name, so a non-null getString marks it as set.
			i.putExtra(IntentExtraField.preview_syncing.name(), IntentExtraField.preview_syncing.name());
		}
		if (iapLoginSyncing) {
			i.putExtra(IntentExtraField.iap_login_syncing.name(), IntentExtraField.iap_login_syncing.name());
		}
		// Started for a result, so RESULT_FIRST_USER results from the sync screen come back
		// through onActivityResult.
		a.startActivityForResult(i, 0);
	}

	/** The literature screen for mc, showing savable (a SearchData's results or a Citation) when given. */
	public static void openMedlineActivity(Activity a, MedlineCategory mc, MedlineDBSavable savable) {
		boolean journals = false, foruFeed = false;
		if (mc instanceof ForuCategory) {
			// Only a ForuCategory can turn on journals or the feed; a plain MedlineCategory opens
			// the search.
			journals = ((ForuCategory) mc).getForuType() == ForuCategory.ForuCatType.foru_journals;
			foruFeed = ((ForuCategory) mc).getForuType() == ForuCategory.ForuCatType.foru_feed;
		}
		openMedlineActivity(a, mc, savable, journals, foruFeed, null, null, null);
	}

	/**
	 * journals: My Journals; foruFeed: the For You feed (foruFeedUrl, else the category's); journal:
	 * that journal's articles. On phones MedlineActivity, on tablets MedlineTabActivity
	 * (MedlineTabPrimeActivity in the literature-only app). uiMode: the citation screens show a
	 * citation as citation_view.
	 */
	public static void openMedlineActivity(Activity a, MedlineCategory mc, MedlineDBSavable savable, boolean journals,
			boolean foruFeed, ForuJournal journal, MedlCitationFrag.UIMode uiMode, String foruFeedUrl) {
		// Phones use the one-pane MedlineActivity.
		Class<?> cls = !getTabMode() ? MedlineActivity.class
				: (isMedlApp(a) ? MedlineTabPrimeActivity.class : MedlineTabActivity.class);
		Intent i = new Intent(a, cls);
		i.putExtra(IntentExtraField.category.name(), mc);
		if (savable instanceof SearchData) {
			// SearchData and Citation go under separate keys; any other savable is not passed on.
			i.putExtra(IntentExtraField.search_data.name(), (Parcelable) savable);
		} else if (savable instanceof Citation) {
			i.putExtra(IntentExtraField.medline_citation.name(), (Parcelable) savable);
		}
		if (journals) {
			i.putExtra(IntentExtraField.medl_journals.name(), true);
		}
		// A feed URL alone also picks the feed list, so a saved search's feed opens with foruFeed
		// false; the feed takes precedence over journal.
		if (foruFeed || foruFeedUrl != null) {
			i.putExtra(IntentExtraField.medl_cit_list_type.name(), MedlResultsFrag.CitListType.foru_feed.ordinal());
			i.putExtra(IntentExtraField.medl_url.name(), (foruFeedUrl != null) ? foruFeedUrl : ForuCategory.getFeedUrl(a, mc));
		} else if (journal != null) {
			i.putExtra(IntentExtraField.medl_cit_list_type.name(), MedlResultsFrag.CitListType.journal_article_list.ordinal());
			i.putExtra(IntentExtraField.medl_url.name(), journal.getFeedUrl(a));
			i.putExtra(IntentExtraField.medl_title.name(), journal.getString("name"));
		}
		a.startActivityForResult(i, 0);
	}

	/** Favorites, history or notes: on tablets in IndexAndRecActivity, on phones in their own screens. */
	public static void openFavoritesActivity(Activity a, boolean favs, boolean hist, boolean notes) {
		// favs takes precedence over hist, and with neither set the notes page opens.
		ViewAllClickType type = favs ? ViewAllClickType.favorites : (hist ? ViewAllClickType.history : ViewAllClickType.notes);
		Intent i = new Intent();
		if (getTabMode()) {
			i.setClass(a, IndexAndRecActivity.class);
		} else {
			// Phones show favorites in FavoritesOnlyActivity; history and notes go to
			// FavoritesActivity's pager.
			i.setClass(a, favs ? FavoritesOnlyActivity.class : FavoritesActivity.class);
		}
		i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), type.ordinal());
		a.startActivityForResult(i, 0);
	}

	/** Brings the For You profile (feeds, badges) up to date, then messages h (may be null). */
	public static void initForu(final Handler h, final Activity a) {
		final ForuProfile fp = ForuProfile.getInstance(a);
		// The profile JSON arrives in msg.obj and is processed before h is told.
		fp.getProfileFromWeb(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				fp.processJSON(a, (String) msg.obj);
				if (h != null) {
					h.sendEmptyMessage(0);
				}
				return false;
			}
		}));
	}

	/** A checksum (CRC32, hex) of the profile the last sync stored, in msg.obj; null without one. */
	public static void getSyncKeySum(final UBActivity a, final Handler h) {
		// The path is built on the calling thread; the file is read on a new one.
		final File profile = new File(getAppDir(a) + Profile.PROFILE_FILE_NAME);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sum = null;
				if (profile.exists()) {
					CRC32 crc = new CRC32();
					byte[] buf = new byte[8192];
					try {
						FileInputStream in = new FileInputStream(profile);
						// Reads 8 KB chunks until read returns -1, feeding each chunk into the
						// CRC.
						for (int n; (n = in.read(buf)) > 0; ) {
							crc.update(buf, 0, n);
						}
						in.close();
						// For example, a CRC value of 255 gives "ff"; leading zeros are not added.
						sum = Long.toHexString(crc.getValue());
					} catch (IOException e) {
						// On a read error sum stays null, the same answer as for a missing
						// profile.
						Log.e("ub", "getSyncKeySum: " + e);
					}
				}
				final String result = sum;
				main.post(new Runnable() {
					@Override
					public void run() {
						// Unlike the other helpers, h must not be null here.
						Message msg = h.obtainMessage();
						msg.obj = result;
						h.sendMessage(msg);
					}
				});
			}
		}).start();
	}

	// ---- notifications ----

	private static final String NOTIF_CHANNEL_ID = "sync";

	/** A notification that opens the app (with action, when given). */
	public static Notification createNotif(Context c, int iconRes, String title, String text, String action, boolean autoCancel) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26; the channel call is repeated for every notification.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(NOTIF_CHANNEL_ID, c.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		}
		Intent i = new Intent(c, MainActivity.class);
		if (action != null) {
			i.setAction(action);
		}
		// FLAG_IMMUTABLE is added from API 23 on. With request code 0, intents that differ only in
		// extras share one PendingIntent, which FLAG_UPDATE_CURRENT updates to the latest; a
		// different action gives a separate one.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		return new NotificationCompat.Builder(c, NOTIF_CHANNEL_ID).setSmallIcon(iconRes).setContentTitle(title)
				.setContentText(text).setContentIntent(PendingIntent.getActivity(c, 0, i, flags))
				.setAutoCancel(autoCancel).build();
	}

	public static void sendNotif(Context c, int id, int iconRes, String title, String text, String action, boolean autoCancel) {
		// A later call with the same id replaces this notification.
		Notification n = createNotif(c, iconRes, title, text, action, autoCancel);
		((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}
}
