/*
 * Holds one purchase option parsed from the server's JSON, plus the product id and price supplied
 * alongside it. It can travel between activities as a Parcelable. The constructor fixes the action
 * type and builds the catalog url. setBuyButtonText must be called before getDisplayText returns
 * anything, because displayText stays null until then. getGoogleType maps the server's inventory
 * type to the Google Play item type, preferring the type cached from the last action list.
 */
package com.quanetix.android.billing;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

import org.json.JSONObject;

/**
 * One purchase option from apis/in_app_action (a store purchase, or a catalog page listing
 * several), with the product chosen for it and its price from Google Play.
 */
public class InAppAction implements Parcelable {

	public enum InAppActionType { catalog, purchase }

	/** The server's inventory types; all but these are one-time purchases. */
	public enum InAppInventoryType { INAPPSUB, INAPPADDON, INAPPBUNDLERENEWAL }

	private InAppActionType type;
	private String productId;
	private String price;
	private String invType;
	private String title;
	private String url;
	private String displayText;

	/**
	 * action: the server's JSON (type, inv_type, title, url); a catalog page's url gets the
	 * customer key and, when sandbox, sb=true.
	 */
	public InAppAction(JSONObject action, String productId, String price, String customerKey, boolean sandbox) {
		try {
			// An unknown or missing "type" leaves type null. Code comparing the type to catalog or
			// purchase then matches neither.
			type = InAppActionType.valueOf(action.optString("type"));
		} catch (IllegalArgumentException e) {
			type = null;
		}
		this.productId = productId;
		this.price = price;
		invType = action.optString("inv_type", "");
		title = action.optString("title", "");
		url = action.optString("url", "");
		// An empty url stays empty and gets no key. The separator depends on an existing query.
		// For example, "catalog" becomes "catalog?ck=K", and "catalog?a=1" in sandbox becomes
		// "catalog?a=1&ck=K&sb=true". A null customer key still adds "ck=" with an empty value.
		if (url.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + "ck=" + (customerKey == null ? "" : customerKey)
					+ (sandbox ? "&sb=true" : "");
		}
	}

	private InAppAction(Parcel in) {
		String t = in.readString();
		// Only names written by writeToParcel reach here, so valueOf gets a real constant or the
		// null marker.
		type = (t == null) ? null : InAppActionType.valueOf(t);
		productId = in.readString();
		price = in.readString();
		invType = in.readString();
		title = in.readString();
		url = in.readString();
		displayText = in.readString();
	}

	/** The Google Play item type of a server inventory type: "subs" for subscriptions, else "inapp". */
	public static String getInvTypeFromUBType(String ubType) {
		// The match ignores case. For example, "inappsub" matches INAPPSUB and gives "subs", while
		// any type not listed, such as "single", gives "inapp".
		if (ubType.equalsIgnoreCase("subs")) {
			return "subs";
		}
		for (InAppInventoryType t : InAppInventoryType.values()) {
			if (t.name().equalsIgnoreCase(ubType)) {
				return "subs";
			}
		}
		return "inapp";
	}

	public void appendToUrl(String s) {
		url += s;
	}

	/** The button's text: the title (else "Buy"), with the price of a purchase. */
	public void setBuyButtonText(Activity activity) {
		String text = (title.length() > 0) ? title : activity.getString(R.string.buy);
		// Catalog buttons never show a price. A purchase without a price shows only the title or
		// "Buy".
		if (type == InAppActionType.purchase && price != null) {
			text += " (" + price + ")";
		}
		displayText = text;
	}

	public String getDisplayText() {
		return displayText;
	}

	public InAppActionType getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/** "subs" or "inapp", from the product's type in the last action list, else the action's own. */
	public String getGoogleType() {
		String t = Billing.getGoogleTypeFromCache(productId);
		// An empty answer from the cache falls back to the inventory type this action was built
		// with.
		return getInvTypeFromUBType(t.length() > 0 ? t : invType);
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "InAppAction[" + type + ", " + productId + ", " + price + ", " + invType + ", " + displayText + ", " + url + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields are written in the exact order the Parcel constructor reads them. A null type
		// is written as a null string so it survives the trip.
		out.writeString(type == null ? null : type.name());
		out.writeString(productId);
		out.writeString(price);
		out.writeString(invType);
		out.writeString(title);
		out.writeString(url);
		out.writeString(displayText);
	}

	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
		public InAppAction createFromParcel(Parcel in) {
			return new InAppAction(in);
		}

		public InAppAction[] newArray(int size) {
			return new InAppAction[size];
		}
	};
}
