/*
 * Builds the history entry of the category list, named from the localized history string with both
 * numeric arguments zero. It carries nothing beyond Category's state, so both constructors and
 * CREATOR defer to the superclass.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The history (recently viewed) entry of the category list.
 */
public class HistoryCategory extends Category {

	public static final Parcelable.Creator<HistoryCategory> CREATOR = new Parcelable.Creator<HistoryCategory>() {
		public HistoryCategory createFromParcel(Parcel source) {
			return new HistoryCategory(source);
		}
		public HistoryCategory[] newArray(int size) {
			return new HistoryCategory[size];
		}
	};

	public HistoryCategory(Context context) {
		super(context.getString(R.string.history), 0, 0);
	}

	public HistoryCategory(Parcel source) {
		super(source);
	}
}
