/*
 * Runs the screen that checks whether a sync can start, signs the user in when needed, then starts
 * SyncService and passes the outcome back to the calling activity through setResult. setUpSync
 * does its connection, free-space and customer-key checks on a worker thread and posts a code to a
 * main-thread Handler. That Handler shows the no-connection or out-of-memory dialog, shows the
 * sign-in dialog, or calls startSync. The sign-in paths save the new customer key in PropsLoader,
 * then either call startSync directly or reopen the sync screen through openSyncActivity.
 * startSync sets the persisted syncing flag and binds SyncView with a completion Handler that
 * records the result, clears cached data sources on success and shows errors on failure; profile
 * must be set before startSync runs.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.view.SyncRegisterView;
import com.quanetix.android.view.SyncView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends UBActivity {
	
	private final String TAG = "SyncActivity";
	private RelativeLayout syncRL;
	private SyncView syncView;
	/**
	 * Set by onPause only while the persisted syncing flag is "true", cleared by onResume;
	 * onActivityResult reads it to decide whether to run setUpSync again.
	 */
	private boolean leftTheAppDuringSync = false;
	private String servletMsg = null;
	/**
	 * True when the launching intent carries a preview_syncing extra of any value. It lets a
	 * signed-in user sync without the sign-in dialog, makes the SyncView callback always finish,
	 * and selects which extra the success result carries.
	 */
	private boolean previewSyncing = false;
	/**
	 * True when the launching intent carries an iap_login_syncing extra. On a previewable app it
	 * forces the sign-in dialog even when a customer key exists, and a later sign-in then sets
	 * preview status 3.
	 */
	private boolean iapLoginSyncing = false;
	/**
	 * Written by the setUpSync worker thread or by the sign-in Handler; startSync and the
	 * completion Handler read it without a null check.
	 */
	private Profile profile = null;
	/**
	 * Kept as a field so the back-key listener and the error path in signInWebViewOverrideHandler
	 * can step back in its history.
	 */
	private SignInWebView siwv = null;
	private CentralsSignIn csi = null;
	
	private Runnable mCheckAllowR = new Runnable() {
		@Override
		public void run() {
			setUpSync();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		
		if (b != null) {
			// Only the presence of the key matters, so an extra holding false or an empty string
			// still counts as set.
			previewSyncing = b.get(IntentExtraField.preview_syncing.name()) != null;
			iapLoginSyncing = b.get(IntentExtraField.iap_login_syncing.name()) != null;
		}
		
		//don't rotate
		if (!getTabMode()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		syncRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.sync_view_rl, null);
		setContentView(syncRL);
		
		TextView syncTV = (TextView)syncRL.findViewById(R.id.sync_phase_text_view);
		ProgressBar syncPB = (ProgressBar)syncRL.findViewById(R.id.sync_prog_bar);
		
		// When SyncView posts to this Handler, the screen closes unless a profile with a non-empty
		// redirect URL exists and this is not a preview sync. In that case it stays open so the
		// redirect page remains visible.
		syncView = new SyncView(syncTV, syncPB, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				//if no redirect URL, just bail
				if (previewSyncing) {
					finish();
					return false;
				} else if (profile != null) {
					String redir = profile.getRedirectURL();
					if (redir == null || redir.length() <= 0) {
						finish();
					}
				} else {
					finish();
				}
				
				return false;
			}
		}));
		
		// Runs last because startSync, reached from setUpSync, uses syncView.
		setUpSync();
		
	} // onCreate
	
	@Override
	public void onResume() {
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the "updating" notification that onPause posts under the same id. Coming back to
		// the screen means the user is no longer away.
		mNotificationManager.cancel(SyncService.NOTIFICATION_ID);
		leftTheAppDuringSync = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		PropsLoader props = PropsLoader.getProperties(this);
		// Reads the persisted flag instead of a field: startSync stores "true" and the completion
		// Handler removes it, so the notification appears only while a sync has not yet reported
		// back.
		String syncingStr = props.getProperty(Property.syncing, "false");
		boolean isSyncing = syncingStr.equals("true");
		if (isSyncing) {
			leftTheAppDuringSync = true;
			//send a notification if user exits app while updating
			sendNotif(this, SyncService.NOTIFICATION_ID, 
					R.drawable.img_notification_sync, getString(R.string.app_name) 
					+ " " + getString(R.string.update), getString(R.string.updating_your_subscriptions),
					IntentExtraField.sync_notification.name(), true);
		}
		
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("jjjsync", "SyncActivity, onActivityResult");
		Bundle b = null;
		if (data != null) b = data.getExtras(); 
		if (b != null) {
			// A child activity returning initial_syncing_done set to true makes this screen pass
			// the same flag up and close.
			boolean initial_syncing_done = b.getBoolean(IntentExtraField.initial_syncing_done.name(), false);
			Log.i("jjjsync", "SyncActivity, onActivityResult, initial_syncing_done");
			if (initial_syncing_done) {
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.initial_syncing_done.name(), true);
				setResult(Activity.RESULT_FIRST_USER, intent);
				finish();
			}
		}
		
		// If the user left mid-sync, sync is not restarted here, so a second run isn't started on
		// top of the one still going; nor once this screen finishes with the initial sync done.
		if (!leftTheAppDuringSync && !isFinishing()) {
			setUpSync();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		syncView.unbind(this);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// id must be a DialogType ordinal, as passed to showDialog in setUpSync; a value outside
		// the enum's range throws before the switch is reached.
		DialogType d = DialogType.values()[id];
		// Backing out of a dialog sends the exit_app result instead of retrying the sync.
		OnCancelListener backOnCancel = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showDefaultSyncScreen();
			}
		};
		
		OnClickListener closeAppListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		
		OnClickListener syncRetryClickListen = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setUpSync();
			}
		};
		
		switch (d) {
			case no_connection:
				
				// Any message the no-connection dialog posts to this Handler leads to the exit_app
				// result.
				Handler h = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						showDefaultSyncScreen();
						return false;
					}
				});
				
				return getNoConnectionDialog(this, h, false);

			case memory_ran_out:
				// OK closes the screen without setting a result, while cancelling goes through
				// backOnCancel and does send exit_app.
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.sync_out_of_mem_msg);
				b.setNeutralButton("OK", closeAppListener);
				b.setOnCancelListener(backOnCancel);
				return b.create();
			
			default:
				return super.onCreateDialog(id);
		}
	}

	private void showDefaultSyncScreen() {
		Intent intent = new Intent();
		// The extra's value is its own key name, so the caller only has to check that the key is
		// present.
		intent.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
		setResult(Activity.RESULT_FIRST_USER, intent);
		finish();
	}
	
	private void setUpSync() {
		
		//check if there is a connection, then show either error screen or syncing screen
		
		final UBActivity a = this;
		// Created on the thread that calls setUpSync, which is the main thread in every caller
		// shown, so the worker thread's verdict is handled on the UI thread. Codes: 1 means no
		// connection, 2 means low space, 3 means sign-in is needed, and 0 or any other value
		// starts the sync.
		final Handler postThreadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						showDialog(DialogType.no_connection.ordinal());
						break;
					case 2:
						showDialog(DialogType.memory_ran_out.ordinal());
						break;
					case 3:
						showSignInDialog();
						break;
					default:
						startSync();
						break;
				}
				return false;
			}
		});
		
		
        // The checks run in a fixed order: connection, then free space, then customer key. The
        // first check that fails posts its code and returns, so a missing connection is reported
        // even when space is also low.
        Thread thread = new Thread(new Runnable() {
        	public void run() {
        		
        		if (getConnectionType(a) == -1) {
        			postThreadHandler.sendEmptyMessage(1);
        			return;
        		}
        		
        		//check external storage for enough free space
        		try {
        			// A null directory, or a StatFs that rejects the path below, skips the space
        			// check and lets the sync continue.
        			File externalFilePath = getExternalFilesDir(null);
        			String path = externalFilePath != null? externalFilePath.getAbsolutePath() : null;
        			if (path != null && path.length() > 0) {
        				StatFs stat = new StatFs(path);
    	        		// Both values are widened to long before multiplying. For example,
    	        		// 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is above the
    	        		// int maximum of 2,147,483,647.
    	        		long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    	        		// 4*1024*1024 is 4,194,304 bytes.
    	        		long sizeLimitBytes = 4*1024*1024; //4 Mb
    	        		
    	        		//check for four megs
    	                if ( bytesAvailable < sizeLimitBytes ) {
    	                	postThreadHandler.sendEmptyMessage(2);
    	                	return;
    	                }
        			}
        		} catch (IllegalArgumentException e) {
        			Log.e("jjj", "can't check available memory, " + e.toString());
        		}
        		
        		PropsLoader props = PropsLoader.getProperties(a);
        		String customerKey = props.getCustomerKey();
        		
        		Log.i("jjjsync", "SyncActivity.setUpSync, customerKey: " 
        				+ (customerKey == null ? "null" : "<set>"));
        		
        		boolean loggedIn = customerKey != null && customerKey.length() > 0; 
        		
        		// With a key and previewSyncing, the sync continues. With a key and no preview, it
        		// continues unless the app is previewable and iapLoginSyncing is set. With no key,
        		// code 3 is posted. Example: key set, previewable app, iapLoginSyncing true and
        		// previewSyncing false leads to the sign-in dialog.
        		if (loggedIn && previewSyncing) {
        			//continue on and do a background sync
        		} else if (customerKey != null && customerKey.length() != 0
        			//if user can IAP, they MUST CreateAccount in a native syncing screen
        			&& !(appIsPreviewable(a) && iapLoginSyncing)) {
        			//continue on and do a sync
        		} else {
        			//user is not registered yet
        			postThreadHandler.sendEmptyMessage(3);
        			return;
        		}
        		
        		// The second argument is true until a sync has completed, because the completion
        		// Handler in startSync sets donesyncing.
        		profile = new Profile(SyncActivity.this, customerKey,
        				!props.getProperty(Property.donesyncing, "false").equals("true"),
        				null);
        		// Runs on the worker thread before code 0 is posted, so startSync reads the
        		// profile only after this call returns.
        		profile.getProfileDataFromWeb(a, props.getBaseUrl(a));

				postThreadHandler.sendEmptyMessage(0);
        	}
        });

        thread.start();
		
	}
	
	/**
	 * While false, showSignInDialog always builds a real dialog.
	 */
	private boolean BYPASS_SIGN_IN = false; //go straight to syncing
	/**
	 * Saves a fixed customer key and preview status 3, then reopens the sync screen instead of
	 * showing a dialog.
	 */
	private void bypassSignIn() {
		PropsLoader props = PropsLoader.getProperties(this);
		props.setCustomerKey(this, "CUSTOMER_KEY_PLACEHOLDER");
		props.setPreviewStatus(3);
		props.save(this);
		
		openSyncActivity(this);
	}
	
	@SuppressWarnings("deprecation")
	private void showSignInDialog() {
		
		if (BYPASS_SIGN_IN) {
			bypassSignIn();
			return;
		}
		
		Dialog dialog = null;
		// Tablet mode uses the plain Dialog theme and is sized at the end of this method; phones
		// use the DialogWhenLarge theme.
		if (getTabMode()) {
			dialog = new Dialog(this);
		} else {
			dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge); 
		}
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		
		final Dialog d = dialog;
		// Cancelling, by the back key or a touch outside, returns exit_app and closes the screen.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showDefaultSyncScreen();
			}
		});
		
		// Used only by SyncRegisterView, and msg.obj must be a Profile. The customer key is saved
		// only when it is non-null. startSync is called directly, so setUpSync's checks are not
		// repeated; a null key makes startSync skip the service and handle only the redirect.
		Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				d.dismiss();
				
				Profile p = ((Profile)msg.obj);
				profile = p;
				PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
				String customerKey = p.getCustomerKey();
				if (customerKey != null) {
					if (iapLoginSyncing) {
						props.setPreviewStatus(3);
					}
					props.setCustomerKey(SyncActivity.this, customerKey);
					props.save(SyncActivity.this);
				}				
				
				startSync();
				
				return false;
			}
		});
		
		// Becomes true only in the registration branch, so the height cap below applies only to
		// the register view.
		boolean tabletMode = false;
		
		PropsLoader pl = PropsLoader.getProperties(this);
		
		// App types are tried in this order: registration, username/password, then previewable. If
		// none matches, no dialog is shown, though the tablet sizing below still changes its
		// window.
		if (isRegistrationApp(this) || isOptionalRegistrationApp(this)) {
			
			SyncRegisterView registerView = new SyncRegisterView(this, pl.getBaseUrl(this), h);
			tabletMode = getTabMode();
			dialog.setContentView(registerView);
			dialog.show();
			
		} else if (isUsernamePasswordApp(this)) {
			
			final UBActivity thisActivity = this;
			// Any message from CentralsSignIn reopens the sync screen.
			csi = new CentralsSignIn(this, new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					//just reload
					openSyncActivity(thisActivity);
					return true;
				}
			}));
			
			dialog.setContentView(csi);
			dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back first steps back inside the sign-in view. Only when it cannot go back
					// does the dialog receive the key and cancel through the listener above.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {	
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (csi.goBack()) {
								return true;
							} else {
								//allow dialog to go away in this case
								return false;
							}
						}
					}
					return false;
				}
			});
			
			dialog.show();
			
		} else if (appIsPreviewable(this)){
			// Built as the base URL plus "apis/account-signin?pid=" plus the partner id. The web
			// view's responses go to signInWebViewOverrideHandler.
			String url = PropsLoader.getProperties(this).getBaseUrl(this) + "apis/account-signin?pid=" + getPartnerId(SyncActivity.this);
			siwv = new SignInWebView(this, url, signInWebViewOverrideHandler, 0, true);
			siwv.setIgnorePrevUrlCheck(true); 
			
			dialog.setContentView(siwv.getView());
			dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {	
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (siwv.goBackInWebView()) {
								return true; //intercept the key intents
							} else {
								return false; //now, allow dialog to just go away
							}
						}
					}
					return false;
				}
			});
			
			dialog.show();
			
		}
		
		if (getTabMode()) {
			
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			
			DisplayMetrics dm = getDisplayMetrics(this);
			
			// Example: at densityDpi 320 and widthPixels 800, dialogW is 800, capped to min(800,
			// 750) = 750. dialogH is 960, and with heightPixels 1280 it becomes min(960, 1240) =
			// 960, but only when tabletMode is set.
			int dialogW = (int)(2.5*dm.densityDpi);
			int dialogH = 3*dm.densityDpi;
			
			//protect against small screen/density
			lp.width = Math.min(dialogW, dm.widthPixels - 50);
			lp.height = tabletMode ? Math.min(dialogH, dm.heightPixels - 40) : lp.height;
			lp.gravity = Gravity.CENTER;
			
			lp.dimAmount = .5f;
			// Assigning replaces any flags the window already had with just these two.
			lp.flags =  WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			
			dialog.getWindow().setAttributes(lp);
			
		}
		
	}
	
	//shows a sign in web view in the given dialog
	public static void showSignInDialog(final UBActivity ubActivity, Dialog d, 
			String signinURL, Handler h) {
		boolean tabletMode = getTabMode();
				
		SignInWebView siwv = new SignInWebView(ubActivity, signinURL, h, 0, true);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(siwv.getView());
		d.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ubActivity.finish();
			}
		});
		
		if (!tabletMode) {
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			d.getWindow().setAttributes(lp);
		}
		
		try {
			d.show();
		} catch (SQLiteException e) {
			Log.e("ub", e.getMessage());
		}
		
	}
	
	/**
	 * Receives the sign-in web view's JSON reply in msg.obj, with arg1 equal to 1 for account
	 * creation. A status of 1 with a non-empty customer_key saves the key with preview status 3
	 * and reopens the sync screen. Any other status shows a message and steps the web view back.
	 */
	private Handler signInWebViewOverrideHandler = new Handler(new Handler.Callback() {
		
		@SuppressWarnings("unused")
		@Override
		public boolean handleMessage(Message msg) {
			String response = (String)msg.obj;
			int isCreateUser = msg.arg1;
			
			if (response == null || response.length() <= 0) {
				return false;
			}
			
			UBActivity ubActivity = SyncActivity.this;
			try {
				JSONObject jo = new JSONObject(response);
				// optInt returns 0 for a missing status, which is treated as a failure.
				int status = jo.optInt("status");
				if (status != 1) {
					//unsuccessful creation or sign in
					if (isCreateUser == 1) {
						showMessageDialog(ubActivity, ubActivity.getString(R.string.medl_create_acct_failure_message), null);
					} else {
						String message = jo.optString("message");
						if (message != null && message.length() > 0) {
							showMessageDialog(ubActivity, message, null);
						} else {
							//unknown error
							showMessageDialog(ubActivity, ubActivity.getString(R.string.medl_sign_in_failure_message), null);
						}
					}
					
					//go back to the previous page after an error
					siwv.goBackInWebView();
					
					return false;
				}
				
				// optString returns an empty string for a missing key, so the length check is what
				// rejects it.
				String custkey = jo.optString("customer_key");
				if (custkey != null && custkey.length() != 0) {
					PropsLoader props = PropsLoader.getProperties(ubActivity);
					props.setCustomerKey(ubActivity, custkey);
					props.setPreviewStatus(3);
					props.save(ubActivity);
					
				} else {
					//invalid customer key
					showMessageDialog(ubActivity, ubActivity.getString(R.string.medl_invalid_key_message), null);
					return false;
				}
				
				//user is now signed in and must now sync
				UBActivity.openSyncActivity(SyncActivity.this);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	});
	

	
	private void startSync() {
		
		syncView.loadWebViewDefaultHTML(this);
		
		final Profile p = profile;
		
		final String custKey = p.getCustomerKey();
		// A null customer key skips starting the service and binding, so only the redirect
		// handling below runs.
		if (custKey != null) {
			PropsLoader props = PropsLoader.getProperties(this);
			
			try {
				Intent syncServ = new Intent(this, SyncService.class);
				startService(syncServ);
			} catch (IllegalStateException e) {
				//background start not allowed, start the service in the foreground instead
				if (Build.VERSION.SDK_INT >= 26) {
					Log.i("jjjsync", "SyncActivity.startSync(), SDK is O or later, calling startForegroundService");
					Intent syncServ = new Intent(this, SyncService.class);
					ContextCompat.startForegroundService(this, syncServ);
					props.setProperty(Property.start_update_in_foreground, "true");
					props.save(this);
				}
				
			}
			
			// Set after the start attempt; onPause reads it to decide on the notification, and the
			// Handler below removes it.
			props.setProperty(Property.syncing, "true");
			props.save(this);
			
			// The service reports through this Handler, with arg1 set to 0 for success or to a
			// SyncService.SyncResult ordinal for failure.
			Handler h = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
					
					// Runs for success and for failure alike, so donesyncing is true after any
					// reported result.
					props.remove(Property.syncing);
					props.setProperty(Property.donesyncing, "true");
					props.save(SyncActivity.this);
					
					// A result is set only when the key is non-empty and at least one category
					// exists; otherwise the caller gets the default result.
					if (custKey.length() > 0) {
						CategoryNonTabletMainListModel cl = new CategoryNonTabletMainListModel(SyncActivity.this);
						if (cl.getNumCats() > 0) {
							Intent intent = new Intent();
							
							if (previewSyncing) {
								Log.i("jjjsync", "SyncActivity, bindToSyncService preview_syncing");
								intent.putExtra(IntentExtraField.preview_syncing.name(), IntentExtraField.preview_syncing.name());
								setResult(Activity.RESULT_FIRST_USER, intent);
							} else {
								Log.i("jjjsync", "SyncActivity, bindToSyncService initial_syncing_done");
								intent.putExtra(IntentExtraField.initial_syncing_done.name(), true);
								setResult(Activity.RESULT_FIRST_USER, intent);
							}
						}
					}
					
					SyncService.SyncResult ers = null;
					
					int statusInt = msg.arg1;
					if (statusInt == 0) {
						
						profile.saveProfileString(SyncActivity.this);
						// Stored as epoch milliseconds in string form.
						props.setProperty(Property.lastsync, "" + System.currentTimeMillis());
						props.setProperty(Property.lastsyncbuild, getBuildString(SyncActivity.this));
						props.save(SyncActivity.this);
						
						//the sync has worked! delete these data source caches
						ResourceDB.resetInstance();
						CategoriesDB.resetInstance();
						BundleImage.deleteImagesDir(SyncActivity.this);
						SQLStyleJS.deleteJSDir(SyncActivity.this);
						ResourceBundle.clearImageCache();
						CatImageCache.getCatImageCache().clear();
						SyncNotes.resetInstance();
						ForuProfile.resetInstance();
						BadgePropsLoader.getProperties(SyncActivity.this);
						BadgePropsLoader.resetInstance();
						
						UBActivity.recheckResources(SyncActivity.this);

						//register with GCM on successful sync to webservice
						if (custKey.length() > 0) {
							// Runs on its own thread so the server call stays off the UI thread;
							// any exception is only logged.
							new Thread(new Runnable() {
								public void run() {
									try {
										GCM.registerWithServer(getApplicationContext(), FirebaseInstanceId.getInstance().getToken());
									} catch (Exception e) {
										Log.e("SyncActivity", "SyncActicity GCM.registerWithServer()-> " + e.getMessage());
									}
								}
							}).start();
							
							UBActivity.updateAccountInfo(getApplicationContext(), null);
							
						}
						
					} else {
						// An arg1 outside the enum's range is logged and leaves ers null, so no
						// message is shown.
						try {
							ers = SyncService.SyncResult.values()[msg.arg1];
						} catch (ArrayIndexOutOfBoundsException e) {
							Log.e("ubsync", "SyncActivity.startSync(): " + e);
						}
						if (ers != null) {
							switch (ers) {
								case fail_null_profile:
									// The error text is shown only when there is no redirect URL,
									// matching the SyncView callback, which keeps the screen open
									// in that case.
									String redirUrl = profile.getRedirectURL();
									
									//only show error if there is no redirect URL
									if (redirUrl == null || redirUrl.length() == 0) {
										String errorStr = Profile.getResultErrorMessage(SyncActivity.this, profile.getResult(), profile.getResponse());
										syncView.setText(errorStr);
									}
									
									break;
								case fail_cant_create_file:
									syncView.setText(getString(R.string.error_cant_create_files));
									break;
								default:
									break;
							}
						}
					}
					return false;
				}
			});
			
			// Passes the Handler above so that the service's result arrives on the main thread.
			syncView.bindToSyncService(this, p, props.getBaseUrl(this), h);
		}
		
		
		// Runs whether or not a customer key was present, so profile must be non-null here.
		String redirUrl = profile.getRedirectURL();
		if (redirUrl != null) {
			syncView.setWebViewUrl(this, redirUrl);
			
			if (redirUrl.contains("cmd=conflict")) {
				//just delete the stats at this point so they register as a new user
				PropsLoader props = PropsLoader.getProperties(this);
				props.deletePropertiesFile(this);
			}
		}
		
	} // startSync()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//user can press back if it's a webview and supports it
		if (keyCode == KeyEvent.KEYCODE_BACK && syncView.goBackInWebView()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
