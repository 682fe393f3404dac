/*
 * A record that opens a category topic at a section and loads its page lazily. processHTML runs
 * initialize once. For SQL-style categories, processHTMLForSection builds an SQLStyleRecord whose
 * html feeds getHTML, the section tree and the cross-link scan. The section tree is cached until
 * reset clears it together with the load state. The section is parcelled after the base record
 * fields, and the Parcel constructor reads it back in that order.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A topic of a content category, opened at one of its sections (see RecordUrl). Its cross-links
 * are the records of the same category that its text links to ("batman:&lt;code&gt;" links).
 */
public class IndexRecord extends Record {
	/**
	 * Captures the digits after each "batman:" link, e.g. "batman:2040-0-1" gives 2040, because
	 * the '-' ends the match.
	 */
	private static final Pattern LINK = Pattern.compile("batman:(\\d+)");

	// a page number, or "#anchor"
	public String section;
	/**
	 * Filled by getSections from the loaded html and cleared by reset; null before the first call.
	 */
	private IndexRecordSection sections = null;
	/**
	 * Set only by loadCrosslinks, so getCrosslinks returns null until that has run.
	 */
	private ArrayList<IndexRecord> crosslinks = null;

	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel(Parcel in) {
			return new IndexRecord(in);
		}
		public IndexRecord[] newArray(int size) {
			return new IndexRecord[size];
		}
	};

	public IndexRecord(RecordUrl url, ContentCategory category) {
		super(url.getCode(), category);
		section = url.getSection();
	}

	public IndexRecord(RecordUrl url, ContentCategory category, String title, long time) {
		super(url.getCode(), category, title, time);
		section = url.getSection();
	}

	public IndexRecord(Parcel in) {
		super(in);
		section = in.readString();
	}

	/** @return the URL of record code at section (a page number or "#anchor") */
	public static String getUrl(int code, String section) {
		// Code 1001 with section "2" gives "batman:1001-0-2"; with "#dose" it gives
		// "batman:1001-0-0#dose", which RecordUrl reads back as section 0 overridden by the anchor
		// "#dose".
		return RecordUrl.SCHEME + (section.startsWith("#") ? code + "-0-0" + section : code + "-0-" + section);
	}

	/**
	 * @return the record of the category's first tab that opens a record, or null if no tab does
	 */
	public static IndexRecord getDefaultRecordForCategory(Context context, ContentCategory category) {
		IndexManager indexManager = new IndexManager();
		indexManager.read(context, category.getName(), false, null);
		// Tabs are checked in index order, and the first one that is a record wins.
		for (int i = 0; i < indexManager.getNumberOfTabs(); i++) {
			if (indexManager.getIndexNode(i).isRecord()) {
				return new IndexRecord(new RecordUrl(indexManager.getIndexNode(i).getCode()), category);
			}
		}
		return null;
	}

	@Override
	public String getUrl() {
		return getUrl(id, section);
	}

	/** @return the URL with the "#page" hash of the section the record opens at, if not the first */
	public String getUrlForWebView() {
		int n = getSectionNum();
		// Section "3" gives getUrl() + "#page3"; section "0" or an anchor gives n = 0 and the
		// plain URL, which for an anchor already ends in it.
		return n > 0 ? getUrl() + "#page" + n : getUrl();
	}

	/** @return the page number of the section, 0 for the start or an anchor */
	public int getSectionNum() {
		try {
			return Integer.parseInt(section);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A category whose "type" property is "dictionary" shows short entries without sections. */
	public boolean getDictionaryMode(Context context) {
		return category != null && "dictionary".equalsIgnoreCase(category.getProperty(context, "type"));
	}

	@Override
	public LoadResult processHTML(Context context) {
		// initialize runs only while nothing is loaded; a success or failure from an earlier call
		// is returned as it is.
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return loadResult;
	}

	/** Loads only the given section (this record's own when null), as a flashcard answer shows. */
	public LoadResult processHTMLForSection(Context context, String section) {
		// Runs processHTML first so initialize has happened. For an SQL-style category it then
		// builds a page for the requested section, replacing any earlier sqlStyleRec and its load
		// result. The page gets the phone layout when the app is not in tab mode.
		processHTML(context);
		if (category != null && category.getIsSQLStyle(context)) {
			sqlStyleRec = new SQLStyleRecord(context, id, category, category.getProperty(context, "css"), category.getMask(),
					section == null ? this.section : section, !UBActivity.getTabMode());
			loadResult = sqlStyleRec.loadResult;
		}
		return loadResult;
	}

	@Override
	public String getHTML() {
		// Empty while no SQLStyleRecord has been loaded.
		return sqlStyleRec != null ? sqlStyleRec.getHTML() : "";
	}

	@Override
	public int getCatCode() {
		// 0 when the record has no category.
		return category == null ? 0 : category.getCatCode();
	}

	/** Forgets the loaded content, so that the next processHTML reads it again. */
	public void reset() {
		loadResult = LoadResult.not_loaded;
		sqlStyleRec = null;
		sections = null;
		crosslinks = null;
	}

	/** @return the section tree, or null for a record that is not of an SQL-style category */
	public IndexRecordSection getSections(Context context) {
		processHTML(context);
		// Parsed once from the current sqlStyleRec and then kept; only reset makes it parse again.
		if (sections == null && sqlStyleRec != null) {
			sections = IndexRecordSection.parse(sqlStyleRec.getHTML());
		}
		return sections;
	}

	private SparseIntArray getLinkedCodes(Context context) {
		processHTML(context);
		SparseIntArray codes = new SparseIntArray();
		if (sqlStyleRec != null) {
			Matcher m = LINK.matcher(sqlStyleRec.getHTML());
			while (m.find()) {
				int code = Integer.parseInt(m.group(1));
				// Links back to this record are skipped. The SparseIntArray is keyed by code, so
				// "batman:7" appearing twice is held once.
				if (code != id) {
					codes.put(code, code);
				}
			}
		}
		return codes;
	}

	public boolean getHasCrosslinks(Context context) {
		// Scans the page again on every call; unlike the section tree, the result is not cached.
		return getLinkedCodes(context).size() > 0;
	}

	public void loadCrosslinks(Context context) {
		// With no category there is nothing to look up, so the list is empty rather than null.
		crosslinks = category == null ? new ArrayList<IndexRecord>()
				: CategoriesDB.getCategoriesDB(context).findIndexRecords(context, category.getName(), getLinkedCodes(context));
	}

	public ArrayList<IndexRecord> getCrosslinks() {
		return crosslinks;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(section);
	}
}
