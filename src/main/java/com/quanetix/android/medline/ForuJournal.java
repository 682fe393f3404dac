/*
 * Wraps one journal entry of the profile JSON together with its MedlineCategory, reading fields by
 * key and building the journal's feed URL from its id. It travels through a Parcel as the JSON
 * text followed by the category, and the Parcel constructor reads them back in that order.
 * Unparsable text becomes an empty object, so every getter then gives its default.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A journal feed (type 3) of the For You profile: id, name, jrnlcode, jrnlcolor, jrnltextcolor
 * and updatedcount, as the profile JSON gives them.
 */
public class ForuJournal implements Parcelable {
	private JSONObject jo;
	private MedlineCategory mc;

	/**
	 * The context is not stored.
	 */
	public ForuJournal(Context context, MedlineCategory mc, JSONObject jo) {
		this.mc = mc;
		this.jo = jo;
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public String getString(String key) {
		return jo.has(key) ? jo.optString(key) : null;
	}

	public int getInt(String key) {
		// optInt gives 0 for a missing or non-numeric key, so a journal without an id asks for
		// feed 0.
		return jo.optInt(key);
	}

	public String getFeedUrl(Context context) {
		return ForuCategory.getForuFeedUrlWithFeedId(context, getInt("id"), mc);
	}

	//PARCELABLE Implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(jo.toString());
		out.writeParcelable(mc, flags);
	}

	public ForuJournal(Parcel in) {
		try {
			// Must read in the order writeToParcel wrote: the JSON string, then the category.
			jo = new JSONObject(in.readString());
		} catch (JSONException e) {
			jo = new JSONObject();
		}
		mc = in.readParcelable(MedlineCategory.class.getClassLoader());
	}

	public static final Parcelable.Creator<ForuJournal> CREATOR = new Parcelable.Creator<ForuJournal>() {
		@Override
		public ForuJournal createFromParcel(Parcel in) {
			return new ForuJournal(in);
		}

		@Override
		public ForuJournal[] newArray(int size) {
			return new ForuJournal[size];
		}
	};
}
