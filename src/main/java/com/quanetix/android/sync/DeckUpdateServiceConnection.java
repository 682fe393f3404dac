/*
 * Bridges a client to a background update service through Messengers: once bound it sends one
 * message carrying the deck-update flag, base URL, data directory, customer key and creator id,
 * with replies routed to the view's Messenger. The service Messenger is kept for the disconnect
 * notice and for cancel requests.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DeckUpdateServiceConnection implements ServiceConnection {

	private Messenger messengerToService = null;
	private Messenger messengerToView = null;
	private String baseUrl = null;
	private String dataDir = null;
	private String customerKey = null;
	private String creatorId = null;

	public DeckUpdateServiceConnection(Messenger messengerToView, String baseUrl,
			String dataDir, String customerKey, String creatorId) {
		this.messengerToView = messengerToView;
		this.baseUrl = baseUrl;
		this.dataDir = dataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder iBinder) {
		messengerToService = new Messenger(iBinder);

		try {
			Log.i("ub", "deck update osc");
			Message msg = Message.obtain(null, 1);
			Bundle b = new Bundle();
			// The UPDATE_DECKS key carries its own name as value; the other four keys carry the
			// constructor arguments.
			b.putString(UpdateServiceConnection.BundleValues.UPDATE_DECKS.name(),
					UpdateServiceConnection.BundleValues.UPDATE_DECKS.name());

			b.putString(UpdateServiceConnection.BundleValues.BASE_URL.name(), baseUrl);
			b.putString(UpdateServiceConnection.BundleValues.DATA_DIR.name(), dataDir);
			b.putString(UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name(), customerKey);
			b.putString(UpdateServiceConnection.BundleValues.CREATOR_ID.name(), creatorId);

			msg.setData(b);
			// replyTo lets the service answer the view directly rather than this connection.
			msg.replyTo = messengerToView;
			messengerToService.send(msg);
		}
		catch (RemoteException re) {
			Log.e("ub", "deck update osc: " + re);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been unexpectedly disconnected -- if the process crashed.
		try {
			Message msg = Message.obtain(null, 2);
			messengerToService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing before onServiceConnected has run, since messengerToService is still null then;
	 * a failed send is ignored.
	 */
	public void requestCancel() {

		if (messengerToService != null) {
			try {
				Message msg = Message.obtain(null, 8);
				msg.replyTo = messengerToView;
				messengerToService.send(msg);
			}
			catch (RemoteException re) {
			}
		}

	}
}
