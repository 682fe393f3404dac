/*
 * Handles a tap on a notification. It stores that the app was launched from a notification, plus a
 * sync or For You flag taken from the intent action, then always finishes. When it is the task
 * root, meaning no other screens of the app are open, it first starts the app's launch intent so
 * the app opens.
 */
package com.quanetix.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.utility.PropsLoader;

public class NotifActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("jjj", "NotifActivity onCreate");

		super.onCreate(savedInstanceState);

		PropsLoader props = PropsLoader.getProperties(this);
		props.setNotifLaunched(true, this);

		Intent i = getIntent();
		String intentAct = i.getAction();
		if (intentAct != null && intentAct.equals(MyFirebaseMessagingService.NotificationAction.SYNC.name())) {
			props.setDoSync(true, this);
		} else if (intentAct != null && intentAct.equals(MyFirebaseMessagingService.NotificationAction.FORU.name())) {
			props.setOpenForuFeed(true, this);
		}

		if (isTaskRoot()) {
			Log.i("jjj", "NotifActivity is task root");

			finish();

			PackageManager pm = getPackageManager();
			String packageName = getPackageName();

			Intent launch = pm.getLaunchIntentForPackage(packageName);
			startActivity(launch);
		} else {
			finish();
		}
	}
}
