/*
 * Loads one record row from the category's SQL-style database when constructed. It unmasks the
 * html blob, cuts it to one section if asked, and wraps it in a full page; the results are left in
 * fields for later reads. A missing row or an SQLite error sets load_failure and leaves html
 * empty. The cursor and the database are closed in finally on every path. appendToHTMLBody can
 * then add content just before the closing body tag.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.notes.Note;

import java.io.UnsupportedEncodingException;

/**
 * A record of an SQL-style category: its row of table ct (name = record code as text, title,
 * type, examid, html). The html column is masked with the category's mask, XOR cycling over it:
 * byte i is html[i] ^ mask[i % mask.length]. The body is wrapped into a page with the record
 * style sheet, the category's css and the notes scripts.
 */
public class SQLStyleRecord {
	public String title = null;
	public Record.LoadResult loadResult = Record.LoadResult.not_loaded;
	private String html = "";
	// 2 is an exam's introduction
	private int type = 1;
	private int examId = -1;

	/**
	 * @param section when not null, only that section of the record is kept: from its
	 * &lt;a name="page&lt;section&gt;"&gt; to the next section
	 * @param phoneMode the page is laid out for the width of a phone
	 */
	public SQLStyleRecord(Context context, int id, ContentCategory category, String css, byte[] mask, String section, boolean phoneMode) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			c = db.query("ct", new String[] { "title", "type", "examid", "html" }, "name=?", new String[] { String.valueOf(id) }, null, null, null);
			if (c.moveToFirst()) {
				title = c.getString(0);
				// NULL type and examid columns fall back to 1 and -1.
				type = c.isNull(1) ? 1 : c.getInt(1);
				examId = c.isNull(2) ? -1 : c.getInt(2);
				String body = unmask(c.getBlob(3), mask);
				if (section != null) {
					body = getSection(body, section);
				}
				html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
						+ (phoneMode ? "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" : "")
						+ Record.DEFAULT_CSS_LINK
						+ (css != null ? "<style type=\"text/css\">" + css + "</style>" : "")
						+ Note.JQUERY_INCLUDE + Note.NOTES_JS_INCLUDES
						+ "</head><body>" + body + "</body></html>";
				loadResult = Record.LoadResult.load_success;
			} else {
				loadResult = Record.LoadResult.load_failure;
			}
		} catch (SQLiteException e) {
			Log.e("ub", "SQLStyleRecord " + id + ": " + e);
			loadResult = Record.LoadResult.load_failure;
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
	}

	private static String unmask(byte[] data, byte[] mask) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Uses mask byte i % mask.length: with a 4-byte mask, data byte 5 is XORed with mask
			// byte 1.
			out[i] = (byte) (data[i] ^ mask[i % mask.length]);
		}
		try {
			// Decoded with Record.ENCODING; if that charset is unsupported, the platform default
			// is used.
			return new String(out, Record.ENCODING);
		} catch (UnsupportedEncodingException e) {
			return new String(out);
		}
	}

	/** The part of body from the anchor of the given section to the next section's anchor. */
	private static String getSection(String body, String section) {
		// Section "3" searches for <a name="page3" with the closing quote, so "page30" does not
		// match; if the section is not found, the whole body is kept.
		int start = body.indexOf("<a name=\"page" + section + "\"");
		if (start < 0) {
			return body;
		}
		// Searching from start + 1 skips the section's own anchor, so the cut ends at the next
		// page anchor of any level, or at the end of the body.
		int end = body.indexOf("<a name=\"page", start + 1);
		return end < 0 ? body.substring(start) : body.substring(start, end);
	}

	public String getHTML() {
		return html;
	}

	/** Adds data at the end of the page's body. */
	public boolean appendToHTMLBody(String data) {
		// lastIndexOf finds the page's own closing tag even if the body text contains "</body>"
		// earlier. False means the page has no such tag, as when a failed load left html empty.
		int i = html.lastIndexOf("</body>");
		if (i < 0) {
			return false;
		}
		html = html.substring(0, i) + data + html.substring(i);
		return true;
	}

	public int getType() {
		return type;
	}

	public int getExamId() {
		return examId;
	}
}
