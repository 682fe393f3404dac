/*
 * A RelativeLayout that builds a sign-in screen from the server's appinit JSON: it requests the
 * JSON through PalmHelper and, in a Handler callback, adds one button per entry of the "action"
 * array. Each button opens a SignInWebView whose view is appended as the last child, and that web
 * view reports its result to overrideUrlHandler. That handler removes the view, saves the returned
 * customer_key in PropsLoader and then sends an empty message to the caller's signedInHandler.
 * dismissDialog, goBack and overrideUrlHandler all remove child views by position, so they rely on
 * ll being child 0 and the web view being added last.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralsSignIn extends RelativeLayout {

	private LinearLayout ll;
	private Context context;
	private SignInWebView siwv = null;
	private Handler signedInHandler = null;
	private UBActivity activity;
	/**
	 * Count of actions in the server reply; it stays 0 until the reply arrives and is read again
	 * by onConfigurationChanged to decide whether the logo shows.
	 */
	private int numButtons = 0;

	public CentralsSignIn(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Shows UCentral sign in.
	 * @param activity the hosting activity
	 * @param signedInHandler receives an empty message once the user has signed in
	 */
	@SuppressWarnings("deprecation")
	public CentralsSignIn(UBActivity activity, Handler signedInHandler) {
		super(activity);
		this.signedInHandler = signedInHandler;
		this.activity = activity;
		context = activity.getApplicationContext();

		final String base = PropsLoader.getProperties(activity).getBaseUrl(
				activity);
		getResources().getString(R.string.app_name);

		final LayoutInflater inflater = activity.getLayoutInflater();

		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		ll = (LinearLayout) inflater.inflate(R.layout.centrals_sign_in_ll,
				null);
		LinearLayout centralsButtonsLL = (LinearLayout) ll
				.findViewById(R.id.centrals_button_group_ll);
		addView(ll, lllp);

		// The package name goes in as the bid parameter, so the server's list of actions depends
		// on which app build makes the request.
		String u = base + "apis/appinit?bid="
				+ activity.getApplicationContext().getPackageName();
		PalmHelper.getWebDataInThread(u, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message serverMsg) {
				Message msg = new Message();

				String jsonStr = (String) serverMsg.obj;
				// A null reply adds no buttons, which leaves only the inflated layout on screen.
				if (jsonStr != null) {
					JSONObject jsonObj;

					try {
						jsonObj = new JSONObject(jsonStr);
						String status = jsonObj.getString("status");
						// Only status "1" produces buttons; a missing status or missing "action"
						// throws JSONException, which is caught below and leaves the button group
						// empty.
						if (status != null && status.equals("1")) {
							JSONArray actionArray = (JSONArray) jsonObj
									.get("action");

							numButtons = actionArray.length();
							// This is the same logo rule as onConfigurationChanged, applied once
							// when the buttons are first counted.
							if (!UBActivity.getTabMode()
									&& activity.isLandscape(activity) && numButtons != 1) {
								ll.findViewById(R.id.iv).setVisibility(View.GONE);
							}
							// one button per action offered by the server
							for (int i = 0; i < actionArray.length(); i++) {
								FrameLayout f = (FrameLayout) inflater
										.inflate(
												R.layout.centrals_sign_in_buttons_fl,
												null);
								Button b = (Button) f
										.findViewById(R.id.centrals_sign_in_b);
								String buttonTitle = actionArray
										.getJSONObject(i).getString("title");
								b.setText(buttonTitle);

								// A title equal to "sign in" in any letter case gets the first
								// colour; any other title gets the second.
								b.setBackgroundColor(Color
										.parseColor((buttonTitle
												.equalsIgnoreCase("sign in")) ? "#6aa96a"
												: "#362dab"));

								final String url = (""
										+ actionArray.getJSONObject(i)
												.getString("url"));
								Log.i("jjj", "accounts sign in url: " + url);
								b.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Each click builds a new web view and appends it as the
										// newest child, where overrideUrlHandler and dismissDialog
										// expect to find it.
										siwv = new SignInWebView(activity, url,
												overrideUrlHandler,
												HANDLER_FLAG_USE_JSON_MESSAGE, true);
										CentralsSignIn.this.addView(siwv.getView());
									}
								});
								
								centralsButtonsLL.addView(f);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		}));
	}

	/**
	 * Asks the server whether the sign in screen should be shown.
	 * 
	 * @param activity the hosting activity
	 * @return true if the server reports status 1
	 */
	public static boolean showCentralsSignIn(UBActivity activity) {
		boolean show = false;

		final String base = PropsLoader.getProperties(activity).getBaseUrl(
				activity);
		String u = base + "apis/appinit?bid="
				+ activity.getApplicationContext().getPackageName();
		// Any exception from the read, and any JSON error, leaves show false, so a failed request
		// hides the sign-in screen.
		try {
			String jsonStr = PalmHelper.readUrl(null, u);
			if (jsonStr != null) {
				JSONObject jsonObj;

				try {
					jsonObj = new JSONObject(jsonStr);
					String status = jsonObj.getString("status");
					if (status != null && status.equals("1")) {
						show = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return show;
	}

	public boolean dismissDialog()
	{
		boolean rval = false;

		// This only acts in phone mode while a web view is open, and it removes the last child on
		// the assumption that it is that web view.
		if ( ! activity.getTabMode() && siwv != null ) {
            removeViewAt( getChildCount() - 1);
			siwv = null;
			activity.getSupportActionBar().show();
            rval = true;
		}

        return rval;
	}

	// receives the sign in web view's result
	private Handler overrideUrlHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String entity = (String) msg.obj;
			int handlerParameter = msg.arg1;

			// The web view is removed before the reply is parsed, so it closes even when entity is
			// empty or not valid JSON.
			removeViewAt( getChildCount() - 1); // rmv siwv
			siwv = null;

			if (null != entity && entity.length() > 0) {

				String key;
				JSONObject jobj;

				try {
					jobj = new JSONObject(entity);
					// optInt gives 0 when status is missing, so a reply without status counts as a
					// failure.
					int success = jobj.optInt("status");
					if (success != 1) {
						// arg1 carries the flag given to SignInWebView, and only
						// HANDLER_FLAG_CREATE_ACCT gets its own failure text.
						if (handlerParameter == HANDLER_FLAG_CREATE_ACCT) {
							UBActivity.showMessageDialog(activity,
									activity.getString(R.string.medl_create_acct_failure_message),
									null);
						} else { // Credentials were wrong?
							final String message = jobj.optString("message");
							if ( message != null && message.length() > 0 ) {
								UBActivity.showMessageDialog(activity, message, null);
							} else {
								UBActivity.showMessageDialog(activity,
										activity.getString(R.string.medl_sign_in_failure_message),
										null);
							}
						}
						return false;
					}

					// optString gives an empty string for a missing key, which the check below
					// treats as invalid.
					key = jobj.optString("customer_key");
					if ( key == null || key.length() == 0 ) {
						UBActivity.showMessageDialog(activity,
								activity.getString(R.string.medl_invalid_key_message), null);
						return false;
					}

					// The key is saved before signedInHandler is notified, so the receiver can
					// read it from PropsLoader.
					PropsLoader props = PropsLoader.getProperties(activity);
					props.setCustomerKey(activity, key);
					props.setPreviewStatus( 3 );
					props.save( activity );

					signedInHandler.sendEmptyMessage(0);

				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}

			}
			// Every path returns false, including the success path.
			return false;
		}
	});

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// the logo shows on tablets, in portrait, or when there is only one button
		if (!activity.getTabMode() && activity.isLandscape(activity) && numButtons != 1) {
			ll.findViewById(R.id.iv).setVisibility(View.GONE);
		} else {
			ll.findViewById(R.id.iv).setVisibility(View.VISIBLE);
		}
	}

	public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
	public static final int HANDLER_FLAG_CREATE_ACCT = 1;
	public static final int HANDLER_FLAG_SIGN_IN = 2;

	public boolean goBack() {
		if (siwv != null && siwv.goBackInWebView()) {
			return true;
		} else if (getChildCount() == 2) {
			removeViewAt(1);
			return true;
		} else {
			return false;
		}
	}

}
