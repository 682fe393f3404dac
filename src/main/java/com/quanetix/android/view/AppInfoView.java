/*
 * Asks PalmHelper.getWebDataInThread for the messages page; the HTML comes back as msg.obj of the
 * callback. The callback either renders it in the given web view or swaps in the no-messages text,
 * then notifies h.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quanetix.android.utility.PalmHelper;

/**
 * The tablet home screen's messages panel: loads the server's messages page (HTML) into the web
 * view, or shows the "no messages" text when there is none. h (may be null) is told when done.
 */
public class AppInfoView {

	public AppInfoView(Activity activity, final WebView wv, final TextView noDataTv, final Handler h, final String url) {
		// With a client set, links followed in the page load in this web view rather than going to
		// another app.
		wv.setWebViewClient(new WebViewClient());
		PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String html = (String) msg.obj;
				// Null, empty or whitespace-only HTML counts as no messages, e.g. "  \n" hides the
				// web view and shows noDataTv.
				boolean hasData = html != null && html.trim().length() > 0;
				if (hasData) {
					// The page's own URL is the base, so relative links and images in the HTML
					// resolve against the server.
					wv.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
				}
				wv.setVisibility(hasData ? View.VISIBLE : View.GONE);
				noDataTv.setVisibility(hasData ? View.GONE : View.VISIBLE);
				if (h != null) {
					// Sent with what 0, only after both visibilities are final.
					h.sendEmptyMessage(0);
				}
				return false;
			}
		}));
	}

	/** The language of the messages: the device's, e.g. "en". */
	public static String getLanguage(Context c) {
		return c.getResources().getConfiguration().locale.getLanguage();
	}
}
