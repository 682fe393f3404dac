/*
 * Adds no behaviour of its own to CatalogWebView; the activity and the preview URL go unchanged to
 * the parent constructor.
 */
package com.quanetix.android.dif;

import android.app.Activity;

import com.quanetix.android.view.CatalogWebView;

/**
 * The preview page the server names (preview_url), shown like the catalog page.
 */
public class PreviewWebView extends CatalogWebView {

	public PreviewWebView(Activity activity, String url) {
		super(activity, url);
	}
}
