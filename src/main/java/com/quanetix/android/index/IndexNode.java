/*
 * Carries a tab's name and optional record code, and can be passed between Android components as a
 * Parcelable.
 */
package com.quanetix.android.index;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tab of a category's index. A tab with a code opens that record directly; one without has a
 * list of entries.
 */
public class IndexNode implements Parcelable {
	private String name;
	private int code = 0;

	/**
	 * Android rebuilds nodes through CREATOR, which calls the Parcel constructor.
	 */
	public static final Parcelable.Creator<IndexNode> CREATOR = new Parcelable.Creator<IndexNode>() {
		public IndexNode createFromParcel(Parcel in) {
			return new IndexNode(in);
		}
		public IndexNode[] newArray(int size) {
			return new IndexNode[size];
		}
	};

	public IndexNode(String name) {
		this.name = name;
	}

	public IndexNode(String name, int code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * The fields are read in the order writeToParcel writes them, name and then code, so the two
	 * methods must change together.
	 */
	public IndexNode(Parcel in) {
		name = in.readString();
		code = in.readInt();
	}

	public String getName() { return name; }

	public int getCode() { return code; }

	/**
	 * Only a positive code opens a record; the default 0 means the tab has a list.
	 */
	public boolean isRecord() { return code > 0; }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(code);
	}
}
