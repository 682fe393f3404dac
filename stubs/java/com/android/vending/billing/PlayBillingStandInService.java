// Stand-in for the Play Store's billing service (not available here). It answers as Play does for
// a user who has bought nothing: billing is supported, the store's products (the sample products the
// stand-in server's in_app_actions names) have details and a price, no purchase is owned and no buy
// intent is given.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class PlayBillingStandInService extends Service {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The store's products: id, type ("subs" or "inapp"), title, price. */
	private static final String[][] PRODUCTS = {
		{ "full_access_1yr", "subs", "Full access, one year", "$49.99" },
	};

	/** No purchase owned. */
	private static Bundle ownedItems() {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		return b;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Every api version and type gets RESULT_OK here; Play answers unsupported ones with
			// an error code.
			return RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			ArrayList<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
			ArrayList<String> details = new ArrayList<String>();
			for (String[] p : PRODUCTS) {
				if (p[1].equals(type) && asked != null && asked.contains(p[0])) {
					// Details carry only productId, type, title and price; Play's also carry
					// fields such as description and price_amount_micros.
					details.add("{\"productId\":\"" + p[0] + "\",\"type\":\"" + p[1] + "\",\"title\":\"" + p[2]
							+ "\",\"price\":\"" + p[3] + "\"}");
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_OK);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			return ownedItems();
		}

		@Override
		public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
				String continuationToken, Bundle extraParams) {
			return ownedItems();
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
