/*
 * Runs one full update per registration as a bound Android service. A client binds and sends
 * MSG_REGISTER_CLIENT with a bundle of profile data, and IncomingHandler stores it, prepares
 * CatsSyncDB and starts a worker thread. The worker reports progress and the final text to the
 * client through SyncStatus. While a sync runs, threadStarted makes later registrations only
 * replace the client, so no second thread starts. When the worker finishes, a handler created in
 * handleMessage stops the service, clears the flag and releases the client.
 */
package com.quanetix.android.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.utility.PropsLoader;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
	
	public static final String BASE_URL_APPEND = "cogniq";
	public static final String BASE_URL_DB_APPEND = "syncdb";
	public static final String BASE_URL_USERPASS_LOGIN_APPEND = "login/ub?";
	
	/**
	 * The id for the "done updating" notification. The foreground notification in onCreate uses
	 * 13, so the two do not replace each other.
	 */
	public static final int NOTIFICATION_ID = 12;
	
	/**
	 * These message codes are shared with SyncServiceConnection. Codes without a case in
	 * IncomingHandler go to Handler's default handling.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_SYNC_TEXT = 3;
	public static final int MSG_SET_NUM_PHASES = 4;
	public static final int MSG_ADVANCE_PHASE = 5;
	public static final int MSG_SET_PHASE = 6;
	public static final int MSG_SET_PROGRESS_IN_PHASE = 7;
	public static final int MSG_REQUEST_CANCEL = 8;
	public static final int MSG_FAIL = 9;
	
	private SyncStatus syncStatus = new SyncStatus();
	
	public enum SyncResult { success, set_request_cancel, fail_null_profile, fail_cant_create_file }
	private boolean threadStarted = false;
	private String baseUrl = null;
	private String customerKey = null;
	private String bundleProfileString = null;
	private String dataDir = null;
	private String creatorId = null;
	private String partnerId = null;
	private boolean isTabletMode = false;
	private CatsSyncDB catsSyncDB = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		PropsLoader pl = PropsLoader.getProperties(SyncService.this);
		// The foreground flag works once. It is removed and saved before going foreground, so a
		// later service start runs in the background unless the flag is set again.
		if (pl.getProperty(PropsLoader.Property.start_update_in_foreground, "false").equals("true")) {
			pl.remove(PropsLoader.Property.start_update_in_foreground);
			pl.save(SyncService.this);
			startForeground(13, UBActivity.createNotif(
					SyncService.this,
					R.drawable.img_notification_sync, 
					getString(R.string.app_name) + " " + getString(R.string.update),
					getString(R.string.app_name) + " " + getString(R.string.updating),
					UBActivity.IntentExtraField.sync_notification.name(),
					true));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("jjj", "onBind");
		return mMessenger.getBinder();
	}

	/**
	 * Bound clients get this messenger's binder, so every client message is handled by
	 * IncomingHandler on the thread whose looper it was built on.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.i("jjj", "msg.what: " + msg.what);
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					Log.i("jjj", "MSG_REGISTER_CLIENT");
					// The client is replaced before the threadStarted check, so a client that
					// registers during a running sync still receives its status.
					syncStatus.setClient(msg.replyTo);

					Bundle bundle = msg.getData();
					Log.i("jjj", "threadStarted: " + threadStarted);
					if (!threadStarted) {
						bundleProfileString = bundle.getString(SyncServiceConnection.BundleValues.PROFILE_STRING.name());
						// A missing profile string stores nothing and releases the client with
						// fail_null_profile.
						if (bundleProfileString != null) {
							String bkey = bundle.getString(SyncServiceConnection.BundleValues.CUSTOMER_KEY.name());
							// The customer key, and later the base URL, replace the stored value
							// only when given. The other fields are overwritten even with null.
							if (bkey != null)
								customerKey = bkey;
							dataDir = bundle.getString(SyncServiceConnection.BundleValues.DATA_DIR.name());
							creatorId = bundle.getString(SyncServiceConnection.BundleValues.CREATOR_ID.name());
							partnerId = bundle.getString(SyncServiceConnection.BundleValues.PARTNER_ID.name());
							isTabletMode = bundle.getBoolean(SyncServiceConnection.BundleValues.TABLET_MODE.name());
							catsSyncDB = new CatsSyncDB(SyncService.this, dataDir, creatorId, getPackageName());
							// If the categories database cannot be opened, the service stops and
							// the client gets fail_cant_create_file. The break leaves the switch
							// before any thread starts.
							if (!catsSyncDB.getIsOK()) {
								Log.i("jjj", "catsSyncDB is not ok");
								stopSelf();
								threadStarted = false;
								syncStatus.removeClient(SyncResult.fail_cant_create_file);
								break;
							}
							Profile.setCatsAndJournals(bundleProfileString, catsSyncDB);
							syncStatus.setNumPhases(1);
							syncStatus.setText(getString(R.string.initializing));
							String bbase = bundle.getString(SyncServiceConnection.BundleValues.BASE_URL.name());
							if (bbase != null)
								baseUrl = bbase;
							// The flag is set before the thread starts, so registrations arriving
							// meanwhile do not start a second sync.
							threadStarted = true;
							startSyncThread(new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									stopSelf();
									threadStarted = false;
									syncStatus.removeClient();
									return false;
								}
							}));
						} else {
							syncStatus.removeClient(SyncResult.fail_null_profile);
						}
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					syncStatus.removeClient();
					break;
				case MSG_REQUEST_CANCEL:
					syncStatus.setCancelRequested();
					Log.i("jjj", "SyncService: cancel requested");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Posts a fixed "done updating" notification under NOTIFICATION_ID, built from string
	 * resources.
	 */
	private void doneNotification(String text) {
		UBActivity.sendNotif(SyncService.this, 
				NOTIFICATION_ID,
				R.drawable.img_notification_done_syncing, 
				getString(R.string.app_name) + " " + getString(R.string.update),
				getString(R.string.app_name) + " " + getString(R.string.is_done_updating),
				null,
				true);		
	}
	
	/**
	 * Steps run in order: keep-db report, usage counters, resources, categories only if resources
	 * succeeded, favorites, notes, features.
	 */
	private void startSyncThread(final Handler afterSyncHandler) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.i("sync", "sync service thread started");
				
				KeepDB keepDB = new KeepDB();
				keepDB.send(SyncService.this, baseUrl, customerKey, partnerId);
				new Statistics().send(SyncService.this, baseUrl, creatorId, UBActivity.getBuildString(SyncService.this), 0, false);
				
				ResSyncDB resSyncDB = new ResSyncDB(SyncService.this, dataDir, baseUrl, customerKey, creatorId, partnerId, isTabletMode);			 
				String msg = null;
				// msg stays null only when resources and categories both succeed. A resource
				// failure gives components_incomplete, and a category failure gives
				// update_incomplete with "(2)".
				if (resSyncDB.syncResources(syncStatus, bundleProfileString)) {
					if (!catsSyncDB.load(syncStatus, baseUrl, customerKey))
						msg = getString(R.string.update_incomplete) + " (2)";
				} else
					msg = getString(R.string.components_incomplete);
				Log.i("jjj", "syncing resources and cats sync is done");
				
				// Favorites, notes and features are synced whatever the resource step returned.
				SyncFavorites.getSyncFavorites(SyncService.this).sync(null, true);
				
				NotesDB notesDB = NotesDB.getInstance(SyncService.this);
				notesDB.syncOrCreateAndSync(SyncService.this, null);
				syncFeatures(SyncService.this, baseUrl, customerKey, creatorId, bundleProfileString);
				// Cancellation is checked only after every step has run, and its text replaces any
				// earlier failure text.
				if (syncStatus.getCancelRequested())
					msg = getString(R.string.update_canceled);
				// Progress is set to full even after a failure, so the client's progress always
				// ends at 100 of 100.
				syncStatus.setProg(100, 100);
				if (msg != null)
					syncStatus.setText(msg);
				if (afterSyncHandler != null)
					afterSyncHandler.sendMessage(new Message());
			}

		});
		t.start();		
	}
	
	/**
	 * Finds the grasp version in the profile string the service already holds, with no web fetch,
	 * and downloads on the calling worker thread. The search does not stop at the first key that
	 * matches "grasp" regardless of case.
	 */
	private void syncFeatures(Context context, String baseUrl, String customerKey, String creatorId, String bundleProfileString) {
		if (Profile.isValidJSONObject(bundleProfileString)) {
			try {
				JSONObject fobj = new JSONObject(bundleProfileString);
				JSONObject fobj1 = fobj.getJSONObject("features");
				Iterator<?> keys = fobj1.keys();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					JSONObject obj = fobj1.getJSONObject(key);
					if (key.equalsIgnoreCase("grasp")) {
						String dbVersion = obj.getString("version");
						SyncGrasp syncgrasp = new SyncGrasp(baseUrl, customerKey, creatorId);
						syncgrasp.downloadGraspDBASync(context, dbVersion);
					}
				}
			} catch (JSONException jexc) {
				jexc.printStackTrace();
			}
		}
	}

}
