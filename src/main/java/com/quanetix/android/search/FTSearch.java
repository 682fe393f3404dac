package com.quanetix.android.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;

/**
 * Full-text search over the "docs" table of each full-text category: an FTS4 table
 * (title, content) whose docid is the record code.
 */
public class FTSearch {

	private static final String MARK_START = "\u0002";
	private static final String MARK_END = "\u0003";

	/**
	 * Searches every given category for the text (FTS query syntax: all words must occur).
	 * @return the hits, category by category, each category's sorted by title; never null
	 */
	public ArrayList<SearchResult> multiSearch(UBActivity activity, ArrayList<ContentCategory> cats, String text) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		for (ContentCategory cat : cats) {
			String path = cat.getSQLStyleDBPath(activity);
			if (path == null)
				continue;
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				c = db.rawQuery("SELECT docid, title, snippet(docs, ?, ?, ?, 1, 15) FROM docs WHERE docs MATCH ? ORDER BY title",
						new String[] { MARK_START, MARK_END, "...", text });
				while (c.moveToNext()) {
					results.add(new SearchResult(c.getString(1), c.getInt(0), cat.getCatCode(), highlight(c.getString(2))));
				}
			} catch (SQLiteException e) {
				// no docs table, or text that is no valid FTS query: no hits in this category
				Log.i("fts", "FTSearch: " + e.getMessage());
			} finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
		}
		return results;
	}

	/**
	 * Turns the snippet's match marks into yellow highlights.
	 */
	private static CharSequence highlight(String snippet) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (snippet == null)
			return sb;
		int start = -1;
		for (String part : snippet.split("(?=[" + MARK_START + MARK_END + "])")) {
			if (part.startsWith(MARK_START)) {
				start = sb.length();
				part = part.substring(1);
			} else if (part.startsWith(MARK_END)) {
				if (start >= 0)
					sb.setSpan(new BackgroundColorSpan(Color.YELLOW), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = -1;
				part = part.substring(1);
			}
			sb.append(part);
		}
		return sb;
	}
}
