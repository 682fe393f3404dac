/*
 * Wraps a JavaScript-enabled WebView whose client reports each link the page follows to an
 * optional handler, while still letting the view load it. getRequestHeaders is a static helper
 * that formats a WebResourceRequest's headers as text.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * A web page shown inside the app, in a dialog or a fragment. Links open in the same view, and
 * the link handler, when set, is told of each one (msg.obj is the URL).
 */
public class InAppWebView {

	private WebView wv;
	/**
	 * Read at every link, so it can be set or replaced after the page has started loading.
	 */
	private Handler linkHandler = null;

	public InAppWebView(Activity activity, String url) {
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (linkHandler != null) {
					Message m = new Message();
					m.obj = url;
					linkHandler.sendMessage(m);
				}
				// False lets the WebView load the link itself, whether or not the handler was
				// told.
				return false;
			}
		});
		wv.loadUrl(url);
	}

	public View getView() {
		return wv;
	}

	public void setLinkHandler(Handler linkHandler) {
		this.linkHandler = linkHandler;
	}

	/**
	 * The request's headers as text, one "name: value" line each.
	 */
	public static String getRequestHeaders(WebResourceRequest request) {
		StringBuilder sb = new StringBuilder();
		Map<String, String> headers = request.getRequestHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Example: {Accept=text/html} gives "Accept: text/html\n". A null map gives "".
				// Lines follow the map's iteration order.
				sb.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
			}
		}
		return sb.toString();
	}
}
