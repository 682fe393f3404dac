/*
 * Turns a web-page resource into a category entry holding a display name and a ready URL with the
 * customer key filled in. The URL is written to the parcel after Category's fields and read back
 * in that same position.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

/**
 * A category that is a web page, from an "ICL" resource: its extra is the name (up to '^'), its
 * blob the page's URL, where "%id%" stands for the customer key.
 */
public class WebCategory extends Category {

	private String url;

	public static final Parcelable.Creator<WebCategory> CREATOR = new Parcelable.Creator<WebCategory>() {
		public WebCategory createFromParcel(Parcel source) {
			return new WebCategory(source);
		}
		public WebCategory[] newArray(int size) {
			return new WebCategory[size];
		}
	};

	public WebCategory(Context context, int resID, String customerKey) {
		// resID must name an existing record whose extra and blob are non-null.
		ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, resID);
		String extra = rec.getExtra();
		// For example, extra "News^1" gives the name "News", and an extra with no '^' is used
		// whole.
		int pos = extra.indexOf('^');
		name = pos == -1 ? extra : extra.substring(0, pos);
		// Every "%id%" occurrence is replaced. For example, a blob ending in "?k=%id%" with key
		// ABC ends in "?k=ABC".
		url = rec.getBlobAsString().replace("%id%", customerKey);
	}

	public WebCategory(Parcel source) {
		super(source);
		url = source.readString();
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(url);
	}
}
