/*
 * Suggests up to ten completions. It opens each category's database read-only, lists the terms of
 * its docs table that start with the query's last word, and adds up their document counts across
 * categories. The terms are then ranked by that count and put back after the rest of the query.
 */
package com.quanetix.android.search;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Completes the last word of a full-text query from the vocabulary of the categories' "docs"
 * tables (read through an fts4aux table).
 */
public class FTAutoComplete {

	private static final int MAX_SUGGESTIONS = 10;

	/**
	 * @return suggestions, the words most documents hold first; each word is the whole query with
	 * its last word replaced by a completion
	 */
	public ArrayList<SuggestedWord> getSuggestions(Activity activity, ArrayList<ContentCategory> cats, String fullText) {
		// The greedy pattern removes everything up to the last space: "heart fai" gives "fai" with
		// head "heart ", and text without a space is all last word with an empty head.
		String lastWord = fullText.replaceAll(".* ", "");
		String head = fullText.substring(0, fullText.length() - lastWord.length());
		final HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (ContentCategory cat : cats) {
			String path = cat.getSQLStyleDBPath(activity);
			if (path == null)
				continue;
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// The aux table lives in the temp schema, which lasts only for this connection, so
				// the read-only main database is left as it is.
				db.execSQL("CREATE VIRTUAL TABLE temp.docs_terms USING fts4aux(main, docs)");
				c = db.rawQuery("SELECT term, documents FROM temp.docs_terms WHERE col='*' AND term LIKE ?",
						new String[] { lastWord + "%" });
				while (c.moveToNext()) {
					String term = c.getString(0);
					Integer n = counts.get(term);
					// A term found in several categories has its counts added together, for
					// example 3 and 4 documents give 7.
					counts.put(term, c.getInt(1) + (n == null ? 0 : n));
				}
			} catch (SQLiteException e) {
				Log.i("fts", "FTAutoComplete: " + e.getMessage());
			} finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
		}
		ArrayList<String> terms = new ArrayList<String>(counts.keySet());
		Collections.sort(terms, new Comparator<String>() {
			public int compare(String a, String b) {
				// Most documents come first, and ties are ordered alphabetically.
				int d = counts.get(b) - counts.get(a);
				return d != 0 ? d : a.compareTo(b);
			}
		});
		ArrayList<SuggestedWord> words = new ArrayList<SuggestedWord>();
		for (String term : terms.subList(0, Math.min(MAX_SUGGESTIONS, terms.size()))) {
			words.add(new SuggestedWord(head + term));
		}
		return words;
	}
}
