/*
 * Shows the server's sign-in pages in a WebView and reads each finished page through a JavaScript
 * bridge to FunctionCallInterceptor. The WebViewClient hides the view when a page starts loading.
 * When the page finishes, it gives the interceptor the page address without its query, then
 * injects a script that passes the body text to the interceptor. The interceptor decides whether
 * that text is a reply for the caller's handler or a page to show, and the visibility handler
 * built here is how it makes the view visible again.
 */
package com.quanetix.android.utility;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;

/**
 * The sign-in and account pages of the server in a web view. FunctionCallInterceptor is its
 * JavaScript bridge, named "Android" in the page: when a page has loaded, its text is handed to
 * processHTML, and a page whose text holds a JSON object (the server's reply, e.g.
 * {"status":1,"customer_key":"..."}) goes to the handler with obj = that JSON and arg1 = the flag;
 * a page may also call Android.processFormData(query), which reads the page's own address with that
 * query and hands the reply on the same way. Pages without JSON are shown; a page being loaded is
 * hidden until it is known not to be a reply.
 */
public class SignInWebView {

	private WebView webView;
	private FunctionCallInterceptor interceptor;

	/**
	 * @param clearCookies when true, cookies of earlier sessions are removed before the page loads,
	 *                     so the user signs in afresh
	 */
	public SignInWebView(UBActivity activity, String url, Handler handler, int handlerFlag, boolean clearCookies) {
		webView = new WebView(activity);
		// Script must be on: both the call injected after each page and the page's own
		// Android.processFormData are JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		// A page that is not a reply is shown again.
		interceptor = new FunctionCallInterceptor(handler, handlerFlag, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				webView.setVisibility(View.VISIBLE);
				return true;
			}
		}));
		webView.addJavascriptInterface(interceptor, "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				// Hidden at every start, so a raw JSON reply is never seen. Only the interceptor's
				// visibility handler makes the view visible again.
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				int q = pageUrl.indexOf('?');
				interceptor.setActionUrl(q == -1 ? pageUrl : pageUrl.substring(0, q));
				// A page without a body passes an empty string, so processHTML is always called
				// with text.
				view.loadUrl("javascript:window.Android.processHTML(document.body ? document.body.innerText : '');");
			}
		});
		// Cookies are removed before loadUrl, so even the first request carries no earlier
		// session.
		if (clearCookies)
			CookieManager.getInstance().removeAllCookie();
		webView.loadUrl(url);
	}

	public View getView() {
		return webView;
	}

	/** Steps back to the previous page; false when there is none. */
	public boolean goBackInWebView() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	/** With true, every reply goes to the handler, not only the first. */
	public void setIgnorePrevUrlCheck(boolean ignorePrevUrlCheck) {
		interceptor.setIgnorePrevUrlCheck(ignorePrevUrlCheck);
	}
}
