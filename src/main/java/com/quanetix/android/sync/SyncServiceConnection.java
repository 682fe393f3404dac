/*
 * The client side of the Messenger link to SyncService. On connect it sends MSG_REGISTER_CLIENT
 * carrying the profile fields, data directory and base URL, with replyTo set to the view's
 * messenger so the service can report back. It sends an unregister message on disconnect and a
 * cancel request when asked. BundleValues names serve as the bundle keys on both sides.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SyncServiceConnection implements ServiceConnection {

	private Messenger messengerToService = null;
	private Messenger messengerToView = null;
	private Profile profile = null;
	private String dataDir = null;
	private String baseUrl = null;
	
	public SyncServiceConnection(Messenger messengerToView, Profile profile, String dataDir,
			String baseUrl) {
		this.messengerToView = messengerToView;
		this.profile = profile;
		this.dataDir = dataDir;
		this.baseUrl = baseUrl;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		messengerToService = new Messenger(service);
		try {
			Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
			Bundle bundle = new Bundle();
			// Without a profile no data is attached. The service then reads a null profile string
			// and replies with fail_null_profile.
			if (profile != null) {
				bundle.putString(BundleValues.CUSTOMER_KEY.name(), profile.getCustomerKey());
				bundle.putString(BundleValues.CREATOR_ID.name(), profile.getCreatorId());
				bundle.putString(BundleValues.PARTNER_ID.name(), profile.getPartnerId());
				bundle.putBoolean(BundleValues.TABLET_MODE.name(), profile.getTabletMode());
				bundle.putString(BundleValues.PROFILE_STRING.name(), profile.getProfileString());
				bundle.putString(BundleValues.DATA_DIR.name(), dataDir);
				bundle.putString(BundleValues.BASE_URL.name(), baseUrl);
				msg.setData(bundle);
			}
			msg.replyTo = messengerToView;
			messengerToService.send(msg);
		} catch (RemoteException e) {
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		try {
			Message msg = Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT);
			messengerToService.send(msg);
		} catch (RemoteException exc) {
			exc.printStackTrace();
		}
	}
	
	public void requestCancel() {
		// Before the service connects there is no messenger, so a cancel request is ignored.
		if (messengerToService != null) {
			try {
				Message msg = Message.obtain(null, SyncService.MSG_REQUEST_CANCEL);
				msg.replyTo = messengerToView;
				messengerToService.send(msg);
			} catch (RemoteException re) {
			}
		}
	}
	
	/**
	 * The constant names, via name(), are the bundle keys that SyncService reads back.
	 */
	public enum BundleValues {
		NULL, CUSTOMER_KEY, CREATOR_ID, PARTNER_ID, TABLET_MODE, PROFILE_STRING, DATA_DIR, BASE_URL, SYNC_DISPLAY_TEXT
	}
	
}
