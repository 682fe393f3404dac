/*
 * Builds the favorites entry of the category list, named from UBActivity's favorites string with
 * both numeric arguments zero. It holds nothing beyond Category's state, so parceling defers
 * entirely to the superclass.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;

/**
 * The favorites entry of the category list.
 */
public class FavoritesCategory extends Category {

	public static final Parcelable.Creator<FavoritesCategory> CREATOR = new Parcelable.Creator<FavoritesCategory>() {
		public FavoritesCategory createFromParcel(Parcel source) {
			return new FavoritesCategory(source);
		}
		public FavoritesCategory[] newArray(int size) {
			return new FavoritesCategory[size];
		}
	};

	public FavoritesCategory(Context context) {
		super(UBActivity.getFavoritesString(context), 0, 0);
	}

	public FavoritesCategory(Parcel source) {
		super(source);
	}
}
