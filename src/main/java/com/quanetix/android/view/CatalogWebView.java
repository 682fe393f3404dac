/*
 * Shows a server page in a JavaScript-enabled WebView and intercepts buy links. When Billing
 * recognizes a link and the activity is a UBActivity, buy fetches the server's in-app actions and
 * launches Google Play with the first purchase or catalog action. Other links load in the same
 * view. canGoBack and goBack let the caller route the back button into the page history.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;

import java.util.ArrayList;

/**
 * A server page (the catalog of purchase options, or a preview) filling the screen, with back
 * navigation through its history. A buy link (iap://...db?productId) starts that purchase.
 */
public class CatalogWebView {

	private WebView wv;

	public CatalogWebView(final Activity activity, String url) {
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (Billing.isBuyUrl(link) && activity instanceof UBActivity) {
					buy((UBActivity) activity, Billing.getProductIdFromCatalogButton(link));
					// True keeps the WebView from loading the buy link. In an activity that is not
					// a UBActivity, the link loads like any other.
					return true;
				}
				return false;
			}
		});
		wv.loadUrl(url);
	}

	/** Buys productId through the first purchase or catalog action the server lists. */
	private static void buy(final UBActivity activity, final String productId) {
		Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				// The list comes in the message bundle under "ACTION_LIST"; a missing bundle or
				// list falls through to the no-actions dialog.
				ArrayList<InAppAction> actions = (b == null) ? null : b.<InAppAction>getParcelableArrayList("ACTION_LIST");
				if (actions != null) {
					for (InAppAction a : actions) {
						if (a.getType() == InAppAction.InAppActionType.purchase || a.getType() == InAppAction.InAppActionType.catalog) {
							// An empty product id leaves the action's product id as the server
							// sent it.
							if (productId.length() > 0) {
								a.setProductId(productId);
							}
							Billing.launchGooglePlay(activity, a, new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message m) {
									// The launch callback reports failure with arg1 above zero;
									// zero shows nothing.
									if (m.arg1 > 0) {
										UBActivity.showMessageDialog(activity, activity.getString(R.string.store_launch_fail), null);
									}
									return false;
								}
							}));
							// Returning at the first match gives exactly one store launch and
							// skips the no-actions dialog below.
							return false;
						}
					}
				}
				UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_unbound), null);
				return false;
			}
		}));
	}

	public View getView() {
		return wv;
	}

	public boolean canGoBack() {
		return wv.canGoBack();
	}

	public void goBack() {
		wv.goBack();
	}
}
