/*
 * Builds the notes entry of the category list, named from the localized notes title with both
 * numeric arguments zero. It holds no state beyond Category's, so both constructors and CREATOR
 * defer to the superclass.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The notes entry of the category list.
 */
public class NotesCategory extends Category {

	public static final Parcelable.Creator<NotesCategory> CREATOR = new Parcelable.Creator<NotesCategory>() {
		public NotesCategory createFromParcel(Parcel source) {
			return new NotesCategory(source);
		}
		public NotesCategory[] newArray(int size) {
			return new NotesCategory[size];
		}
	};

	public NotesCategory(Context context) {
		super(context.getString(R.string.notes_category_title), 0, 0);
	}

	public NotesCategory(Parcel source) {
		super(source);
	}
}
