/*
 * Sends the device's current push token to the server in one HTTP POST. The customer key comes
 * from PropsLoader and the device id from UBActivity. The reply is only written to the log.
 */
package com.quanetix.android.gcm;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Registers the device's push token with the server, so push messages (see
 * fcm.MyFirebaseMessagingService) can reach this customer and device.
 */
public class GCM {

	/**
	 * Posts cmd=gcmapi with the customer key, device id and token to base + "apis"; the server
	 * answers {"status":1}.
	 */
	public static void registerWithServer(Context context, String token) throws UnknownHostException {
		PropsLoader props = PropsLoader.getProperties(context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cmd", "gcmapi");
		params.put("ck", props.getCustomerKey());
		params.put("hid", UBActivity.getDeviceID(context));
		params.put("token", token);
		// The endpoint is the configured base URL with "apis" appended. UnknownHostException is
		// declared and left for the caller to handle.
		String reply = HttpConnectivity.httpPost(props.getBaseUrl(context) + "apis", params);
		Log.i("GCM", "registerWithServer: " + reply);
	}
}
