/*
 * Wraps a section-list adapter in a content category with an empty name and zero numbers. This
 * lets the tablet index panel receive it wherever a category is expected. The adapter is kept in a
 * field and handed back by getAdapter.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.model.SectionsIndexAdapter;

/**
 * Carries a record's section list to the tablet index panel, which lays it over the index.
 */
public class SectionsIndexCategory extends ContentCategory {

	/**
	 * Set only by the Context constructor.
	 */
	private SectionsIndexAdapter adapter;

	public static final Parcelable.Creator<SectionsIndexCategory> CREATOR = new Parcelable.Creator<SectionsIndexCategory>() {
		public SectionsIndexCategory createFromParcel(Parcel source) {
			return new SectionsIndexCategory(source);
		}
		public SectionsIndexCategory[] newArray(int size) {
			return new SectionsIndexCategory[size];
		}
	};

	public SectionsIndexCategory(Context context, SectionsIndexAdapter adapter) {
		super("", 0, 0, 0);
		this.adapter = adapter;
	}

	public SectionsIndexCategory(Parcel source) {
		super(source);
	}

	public SectionsIndexAdapter getAdapter() {
		return adapter;
	}
}
