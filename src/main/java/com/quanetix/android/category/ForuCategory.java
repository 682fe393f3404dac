/*
 * Turns a For You resource into a literature category that also records which feed it stands for.
 * Its static helpers build feed URLs from the parent's base URL plus the customer key. Parceling
 * appends the feed type after MedlineCategory's fields, so the Parcel constructor must read it
 * back in that same position.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

/**
 * A "For You" entry of the category list, made from an "FRU" (the For You feed) or "JNL" (My
 * Journals) resource whose extra is its display name. It opens the literature screen like its
 * parent MedlineCategory.
 */
public class ForuCategory extends MedlineCategory {
	public enum ForuCatType { foru_feed, foru_journals };

	private ForuCatType foruType;

	public ForuCategory(Context context, ResourceRec resourceRec, ForuCatType foruType) {
		super(context);
		this.foruType = foruType;
		// An absent or empty extra keeps the name MedlineCategory's constructor already chose: the
		// MLC extra or "MEDLINE".
		if (resourceRec.getExtra() != null && resourceRec.getExtra().length() > 0) {
			setName(resourceRec.getExtra());
		}
	}

	public ForuCatType getForuType() {
		return foruType;
	}

	/**
	 * @return the URL of the user's For You timeline; the results list appends "&start=<n>"
	 */
	public static String getFeedUrl(Context context, MedlineCategory mc) {
		// With base <base> and customer key K this gives <base>foru-feed?ck=K;
		// getForuFeedUrlWithFeedId then adds &id=<n> to it.
		return mc.getBaseUrl() + "foru-feed?ck=" + PropsLoader.getProperties(context).getCustomerKey();
	}

	/**
	 * @return the URL of one feed of the profile (a journal or a saved search)
	 */
	public static String getForuFeedUrlWithFeedId(Context context, int id, MedlineCategory mc) {
		return getFeedUrl(context, mc) + "&id=" + id;
	}

	/* Parcelable implementation */

	public ForuCategory(Parcel in) {
		super(in);
		// The type travels as its enum ordinal, so reordering the enum constants changes which
		// type a written ordinal decodes to.
		foruType = ForuCatType.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(foruType.ordinal());
	}

	public static final Parcelable.Creator<ForuCategory> CREATOR = new Parcelable.Creator<ForuCategory>() {
		public ForuCategory createFromParcel(Parcel in) {
			return new ForuCategory(in);
		}

		public ForuCategory[] newArray(int size) {
			return new ForuCategory[size];
		}
	};
}
