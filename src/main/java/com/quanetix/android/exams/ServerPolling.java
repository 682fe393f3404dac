/*
 * One shared instance, created lazily by getInstance, holds the state. setMode records the mode,
 * and polling counts as on while an Activity is held, from startPolling until stopPolling.
 */
package com.quanetix.android.exams;

import android.app.Activity;

/**
 * Polling of a live exam session while the exam screen is in front. The code names no server to
 * poll, so this only keeps the mode and whether polling is on.
 */
public class ServerPolling {
	private static ServerPolling instance = null;

	private String mode = null;
	private Activity activity = null;

	public static ServerPolling getInstance() {
		if (instance == null)
			instance = new ServerPolling();
		return instance;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void startPolling(Activity activity) {
		this.activity = activity;
	}

	public void stopPolling() {
		this.activity = null;
	}
}
