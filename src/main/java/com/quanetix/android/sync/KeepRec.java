/*
 * Holds one kept form answer as a value that never changes after construction. KeepDB builds it
 * from a table row, and toKeepString turns it into the pipe-separated text posted to the server.
 */
package com.quanetix.android.sync;

/**
 * A form answer kept on the device until the next sync sends it: the submitted URL, the ui code
 * and name stored with it, and the bundle resource id of the form (null when there is none).
 */
public class KeepRec {

	private String url;
	private int ui;
	private String uiName;
	private String bundleResId;

	public KeepRec(String url, int ui, String uiName, String bundleResId) {
		this.url = url;
		this.ui = ui;
		this.uiName = uiName;
		this.bundleResId = bundleResId;
	}

	public String getUrl() {
		return url;
	}

	public int getUi() {
		return ui;
	}

	public String getUiName() {
		return uiName;
	}

	public String getBundleResId() {
		return bundleResId;
	}

	/**
	 * The form sent to the server: url|ui|uiName|bundleResId, with an empty last field when there
	 * is no bundle resource.
	 */
	public String toKeepString() {
		// Example: url "a", ui 3, uiName "N" and no bundle give "a|3|N|". The fields are joined
		// exactly as they are.
		return url + "|" + ui + "|" + uiName + "|" + (bundleResId == null ? "" : bundleResId);
	}
}
