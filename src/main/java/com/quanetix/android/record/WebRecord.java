/*
 * Wraps a URL as a Record so a web page can pass through the record view and be parcelled like any
 * record. Both constructors mark it loaded at once, so processHTML has nothing to do and only
 * returns that result, and the cat code comes from the category it was opened with.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ContentCategory;

/**
 * A web page shown in the record view (an internal web link or a journal article's page), kept
 * with the category and title of the record it was opened from.
 */
public class WebRecord extends Record {
	private String url;

	public static final Parcelable.Creator<WebRecord> CREATOR = new Parcelable.Creator<WebRecord>() {
		public WebRecord createFromParcel(Parcel in) {
			return new WebRecord(in);
		}
		public WebRecord[] newArray(int size) {
			return new WebRecord[size];
		}
	};

	public WebRecord(String url, ContentCategory category, String title) {
		super(0, category, title);
		this.url = url;
		loadResult = LoadResult.load_success;
	}

	public WebRecord(Parcel in) {
		super(in);
		// Read after super's fields, in the same order writeToParcel writes them: the superclass
		// part first, then the url.
		url = in.readString();
		loadResult = LoadResult.load_success;
	}

	/** The page is loaded from its URL, so there is no html. */
	@Override
	public String getHTML() {
		return null;
	}

	@Override
	public LoadResult processHTML(Context context) {
		return loadResult;
	}

	@Override
	public int getCatCode() {
		// A page opened without a category reports cat code 0.
		return category == null ? 0 : category.getCatCode();
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(url);
	}
}
