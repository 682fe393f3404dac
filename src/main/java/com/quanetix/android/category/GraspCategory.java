/*
 * Builds the flashcards entry of the category list from its resource record, taking the name from
 * the extra. All other state comes from Category, to which parceling defers.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceRec;

/**
 * The flashcards entry of the category list, from the "FCD" resource. Its name is the flashcard
 * database's name, as sync writes it: the resource's extra up to the first '^'.
 */
public class GraspCategory extends Category {

	public static final Parcelable.Creator<GraspCategory> CREATOR = new Parcelable.Creator<GraspCategory>() {
		public GraspCategory createFromParcel(Parcel source) {
			return new GraspCategory(source);
		}
		public GraspCategory[] newArray(int size) {
			return new GraspCategory[size];
		}
	};

	public GraspCategory(Context context, ResourceRec resourceRec) {
		String extra = resourceRec.getExtra();
		// The extra must be non-null. For an extra "Cards^x" the name is "Cards", and with no '^'
		// the whole extra is the name.
		int pos = extra.indexOf('^');
		name = pos == -1 ? extra : extra.substring(0, pos);
	}

	public GraspCategory(Parcel source) {
		super(source);
	}
}
