/*
 * Turns the data payload of each incoming push message into a system notification. It builds an
 * Intent for NotifActivity that carries the payload's action, wraps it in a PendingIntent, makes
 * sure the channel exists, then posts the notification. Every message uses the same notification
 * id, so a newer message replaces one that is still showing.
 */
package com.quanetix.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;

import java.util.Map;

/**
 * Shows a push message as a notification. Its data carries "title", "message" and "action" (a
 * NotificationAction name); tapping the notification opens NotifActivity with that action, which
 * stores the matching flag.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	public enum NotificationAction { SYNC, FORU }

	private static final String CHANNEL_ID = "push";
	private static final int NOTIFICATION_ID = 14;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String title = data.get("title");
		// Falls back to the app name when the payload carries no title.
		if (title == null)
			title = getString(R.string.app_name);

		Intent intent = new Intent(this, NotifActivity.class);
		// The action string is passed on as sent; a missing action leaves the Intent with none.
		intent.setAction(data.get("action"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new Intent's extras
		// instead of keeping old ones. FLAG_IMMUTABLE is added only on API 23 and up, where it
		// exists.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating a channel that already exists with the same id
		// does not make a second one, so this runs on every message.
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.img_notification_sync)
				.setContentTitle(title)
				.setContentText(data.get("message"))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build());
	}
}
