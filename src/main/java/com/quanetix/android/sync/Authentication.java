/*
 * Run as a Runnable, it posts the user's details with the register command and reads the JSON
 * answer. On status 1 with a customer key, it builds a Profile and fills it from the web before
 * sending it to the handler. Every other outcome sends arg1 1 with a message to show.
 */
package com.quanetix.android.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user with the server (baseUrl + "apis", cmd=register) and, with the customer key
 * the server gives back, fetches the Profile. The handler gets obj = the Profile and arg1 = 0, or
 * arg1 = 1 and obj = the message to show when registration fails.
 */
public class Authentication implements Runnable {

	private UBActivity activity;
	private String baseUrl;
	private String firstName;
	private String lastName;
	private String email;
	private String profession;
	private Handler handler;

	public Authentication(UBActivity activity, String baseUrl, String firstName, String lastName, String email,
			String profession, Handler handler) {
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.profession = profession;
		this.handler = handler;
	}

	public void run() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cmd", "register");
		params.put("fn", firstName);
		params.put("ln", lastName);
		params.put("em", email);
		params.put("prof", profession == null ? "" : profession);
		params.put("pid", UBActivity.getPartnerId(activity));
		params.put("hid", UBActivity.getDeviceID(activity));

		Message msg = new Message();
		// This default covers an empty response and network or JSON errors; a JSON answer that is
		// not a success replaces it.
		String failure = activity.getString(R.string.error_zero_length_msg);
		try {
			String json = HttpConnectivity.httpPost(baseUrl + "apis", params);
			if (json.length() > 0) {
				JSONObject jo = new JSONObject(json);
				String customerKey = jo.optString("customer_key");
				if (jo.optInt("status") == 1 && customerKey.length() > 0) {
					Profile profile = new Profile(activity, customerKey, true, null);
					// The profile data is fetched before sending, so the handler receives a filled
					// profile.
					profile.getProfileDataFromWeb(activity, baseUrl);
					msg.obj = profile;
					handler.sendMessage(msg);
					return;
				}
				failure = jo.optString("message");
				if (failure.length() == 0)
					failure = activity.getString(R.string.medl_create_acct_failure_message);
			}
		} catch (UnknownHostException uhe) {
			// An unreachable host keeps the default failure text.
			Log.e("Authentication", "run: " + uhe);
		} catch (JSONException je) {
			Log.e("Authentication", "run: " + je);
		}
		// Reached on every failure path; msg.what stays 0, so only arg1 tells success from
		// failure.
		msg.arg1 = 1;
		msg.obj = failure;
		handler.sendMessage(msg);
	}
}
