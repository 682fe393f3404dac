/*
 * Drives a sync screen's text and progress bar from the messages SyncService sends to this
 * object's Messenger, and manages the screen's web view. bindToSyncService hands the messenger to
 * a SyncServiceConnection. The number of phases, the phase index and the in-phase progress arrive
 * separately and are combined into one 0 to 100 bar. On the done message the view unbinds, then
 * passes the result code first to the result handler and then to doneHandler.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;

/**
 * The sync screen's progress: the phase text and bar, fed by SyncService through its Messenger
 * (codes 2 done, 3 text, 4 number of phases, 5 next phase, 6 phase, 7 progress in the phase), and
 * the web view (sync_wv in sync_view_rl) that shows the profile's redirect page.
 */
public class SyncView {

	private TextView textView;
	private ProgressBar progressBar;
	private Handler doneHandler;
	private Handler resultHandler = null;
	private SyncServiceConnection connection = null;
	private Context boundContext = null;
	private WebView webView = null;
	/**
	 * Starts at 1, so progress arriving before the phase count divides by 1.
	 */
	private int numPhases = 1;
	/**
	 * Zero-based index of the running phase.
	 */
	private int curPhase = 0;

	/**
	 * The no-argument Handler uses the looper of the thread that constructs this SyncView, so all
	 * updates run there.
	 */
	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SyncService.MSG_UNREGISTER_CLIENT:
					// The result is handed on before doneHandler, which may finish the activity.
					if (connection != null) {
						unbind(boundContext);
						if (resultHandler != null)
							resultHandler.dispatchMessage(Message.obtain(null, 0, msg.arg1, 0));
						doneHandler.dispatchMessage(Message.obtain(null, 0, msg.arg1, 0));
					}
					break;
				case SyncService.MSG_SET_SYNC_TEXT:
					Bundle b = msg.getData();
					setText(b.getString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name()));
					break;
				case SyncService.MSG_SET_NUM_PHASES:
					// Zero or negative counts become 1, so the division below never divides by
					// zero.
					numPhases = Math.max(1, msg.arg1);
					break;
				case SyncService.MSG_ADVANCE_PHASE:
					curPhase++;
					break;
				case SyncService.MSG_SET_PHASE:
					curPhase = msg.arg1;
					break;
				case SyncService.MSG_SET_PROGRESS_IN_PHASE:
					// arg1 of arg2 as a percent: 30 of 60 gives 50, and arg2 of 0 gives 0. With
					// curPhase 1 and numPhases 4, the bar is (100 + 50) / 4 = 37.
					int inPhase = msg.arg2 > 0 ? (100 * msg.arg1) / msg.arg2 : 0;
					progressBar.setMax(100);
					// Capped at 100 once curPhase reaches numPhases.
					progressBar.setProgress(Math.min(100, (100 * curPhase + inPhase) / numPhases));
					break;
				default:
					super.handleMessage(msg);
			}
		}
	});

	public SyncView(TextView textView, ProgressBar progressBar, Handler doneHandler) {
		this.textView = textView;
		this.progressBar = progressBar;
		this.doneHandler = doneHandler;
	}

	/**
	 * Binds to the running SyncService, which starts the sync for the profile; resultHandler gets
	 * arg1 = 0 on success or else a SyncService.SyncResult ordinal.
	 */
	public void bindToSyncService(UBActivity a, Profile profile, String baseUrl, Handler resultHandler) {
		this.resultHandler = resultHandler;
		boundContext = a;
		connection = new SyncServiceConnection(messenger, profile, UBActivity.getDataDir(a), baseUrl);
		// Flags 0: the bind does not create the service.
		a.bindService(new Intent(a, SyncService.class), connection, 0);
	}

	public void unbind(Context context) {
		if (connection != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection not bound. It is
				// logged, and connection is cleared either way.
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				Log.i("ub", "SyncView.unbind(): " + e);
			}
			connection = null;
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	private WebView getWebView(UBActivity a) {
		// Looked up and set up on first use only; later calls reuse it and ignore a.
		if (webView == null) {
			webView = (WebView) a.findViewById(R.id.sync_wv);
			webView.setWebViewClient(new WebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
		}
		return webView;
	}

	/** Empties the web view and hides it until a page is set. */
	public void loadWebViewDefaultHTML(UBActivity a) {
		WebView wv = getWebView(a);
		wv.loadData("<html><body></body></html>", "text/html", "UTF-8");
		wv.setVisibility(View.GONE);
	}

	public void setWebViewUrl(UBActivity a, String url) {
		WebView wv = getWebView(a);
		wv.setVisibility(View.VISIBLE);
		wv.loadUrl(url);
	}

	/** Steps back in the web view; false when it has no page to go back to. */
	public boolean goBackInWebView() {
		// Back is taken only when the web view exists, is visible and has history. After
		// loadWebViewDefaultHTML hides it, this returns false and the caller handles back.
		if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
