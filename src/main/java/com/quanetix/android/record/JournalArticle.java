/*
 * Builds one journal article's page each time processHTML is called: it opens the journal's file,
 * reads item toc - 1 and fills a small html page from the parsed citation fields. A successful
 * load replaces both title and html. The toc is parcelled after the base record fields, and it is
 * part of the URL so the address keeps the article apart from its journal.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

/**
 * Article toc (from 1) of a journal: a citation, read from the journal's file with
 * Record.parseRecordData, shown as its title and authors with a link to the citation.
 */
public class JournalArticle extends Record {
	private int toc;
	/**
	 * Stays empty until a load succeeds; getHTML returns it unchanged.
	 */
	private String html = "";

	public static final Parcelable.Creator<JournalArticle> CREATOR = new Parcelable.Creator<JournalArticle>() {
		public JournalArticle createFromParcel(Parcel in) {
			return new JournalArticle(in);
		}
		public JournalArticle[] newArray(int size) {
			return new JournalArticle[size];
		}
	};

	public JournalArticle(int code, int toc, ContentCategory category, String title, long time) {
		super(code, category, title, time);
		this.toc = toc;
	}

	public JournalArticle(Parcel in) {
		super(in);
		toc = in.readInt();
	}

	@Override
	public LoadResult processHTML(Context context) {
		DatabaseFile dbf = new DatabaseFile(UBActivity.getDataDir(context), null);
		dbf.open(Journal.getDBName(context, id), null, false, true);
		// toc counts from 1 and items from 0, so toc 1 reads item 0. A missing item marks the load
		// as failed and leaves title and html as they were.
		DatabaseRec rec = dbf.readNthItem(toc - 1);
		if (rec == null) {
			loadResult = LoadResult.load_failure;
		} else {
			StringBuilder pmid = new StringBuilder();
			StringBuilder authors = new StringBuilder();
			StringBuilder articleTitle = new StringBuilder();
			// Only the pmid, authors and article title are collected; the other slots are passed
			// null.
			parseRecordData(rec.getRecordBytes(), pmid, authors, null, articleTitle, null);
			title = articleTitle.toString();
			html = "<html><head>" + DEFAULT_CSS_LINK + "</head><body><h2 class=\"h\">" + TextUtils.htmlEncode(title) + "</h2><p>"
					+ TextUtils.htmlEncode(authors.toString()) + "</p><p><a href=\"viewdb://medline/" + pmid
					+ "\">" + pmid + "</a></p></body></html>";
			loadResult = LoadResult.load_success;
		}
		return loadResult;
	}

	@Override
	public String getHTML() {
		return html;
	}

	@Override
	public int getCatCode() {
		return category == null ? 0 : category.getCatCode();
	}

	@Override
	public String getUrl() {
		// Journal 42, toc 3 gives "batman:42-3-0".
		return RecordUrl.SCHEME + id + "-" + toc + "-0";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(toc);
	}
}
