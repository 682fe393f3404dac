/*
 * Marks a content category as a journal list. It keeps no fields of its own, so construction and
 * parceling go straight to ContentCategory, while CREATOR keeps the concrete class when a parcel
 * rebuilds it.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content category of cattype journal: a list of journals, each with its own file.
 */
public class JournalCategory extends ContentCategory {

	public static final Parcelable.Creator<JournalCategory> CREATOR = new Parcelable.Creator<JournalCategory>() {
		public JournalCategory createFromParcel(Parcel source) {
			return new JournalCategory(source);
		}
		public JournalCategory[] newArray(int size) {
			return new JournalCategory[size];
		}
	};

	public JournalCategory(Parcel source) {
		super(source);
	}

	public JournalCategory(String catName, int catVersion, int catCode, int catNumCats) {
		super(catName, catVersion, catCode, catNumCats);
	}
}
