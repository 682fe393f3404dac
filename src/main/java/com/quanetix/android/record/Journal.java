/*
 * Represents a journal whose articles come from a database file named from the journal code and
 * the creator id. dbExists checks for that file, and getArticle builds JournalArticle n from a toc
 * string. The journal has no page of its own: getHTML is empty and its URL is the record URL at
 * section 0. Loading runs initialize once, as IndexRecord does.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.PropsLoader;

/**
 * A journal of a journals category (a legacy, file-based category). Its articles are the
 * records of its own file "J&lt;code&gt;_&lt;creator id&gt;", which sync writes; article n
 * (from 1) is the journal's toc n.
 */
public class Journal extends Record {

	public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
		public Journal createFromParcel(Parcel in) {
			return new Journal(in);
		}
		public Journal[] newArray(int size) {
			return new Journal[size];
		}
	};

	public Journal(int code, ContentCategory category, String title, long time) {
		super(code, category, title, time);
	}

	public Journal(Parcel in) {
		super(in);
	}

	/** @return true if code is a journal, i.e. its file exists */
	public static boolean dbExists(Context context, int code) {
		// E.g. code 42 with creator id "abc" looks for "J42_abc" in the data dir.
		return DatabaseFile.checkDatabaseFile(UBActivity.getDataDir(context), getDBName(context, code));
	}

	static String getDBName(Context context, int code) {
		return "J" + code + "_" + PropsLoader.getCreatorId(context);
	}

	public Record getArticle(String toc) {
		// toc is parsed as an int, so a non-numeric toc throws NumberFormatException. The article
		// starts with no title and time 0 until it is loaded.
		return new JournalArticle(id, Integer.parseInt(toc), category, null, 0L);
	}

	/** A journal shows its table of contents, not a page. */
	@Override
	public String getHTML() {
		return "";
	}

	@Override
	public LoadResult processHTML(Context context) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return loadResult;
	}

	@Override
	public int getCatCode() {
		return category == null ? 0 : category.getCatCode();
	}

	@Override
	public String getUrl() {
		// Journal 42 gives "batman:42-0-0".
		return IndexRecord.getUrl(id, "0");
	}
}
