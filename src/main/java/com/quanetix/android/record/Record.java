/*
 * Abstract base for a content record identified by an integer id within a category, with lazy
 * loading, a URL-driven factory, parcelling and saving as favourites. The title, category, type
 * and exam-id getters call initialize() only while loadResult is still not_loaded, so a failed
 * load is never retried. initialize() looks up the category and then either delegates to an
 * SQLStyleRecord or parses raw record bytes for a title. The createRecord overloads parse a URL
 * with RecordUrl and choose the Journal, JournalArticle or IndexRecord subclass. The Savable
 * methods derive keys, delete arguments and ContentValues from the same URL fields: code, toc and
 * section.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class Record implements Parcelable, Savable {
	public enum RecordType {index, journal, journalarticle};
	/**
	 * not_loaded is the only state that lets the lazy getters run initialize(); once set to
	 * load_failure, the getters return null without reloading.
	 */
	public enum LoadResult {not_loaded, load_failure, load_success};
	public static final String ENCODING = "utf-8";
	public static final String MIME_TYPE = "text/html";
 
	public static final String DEFAULT_CSS_LINK = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
	protected ContentCategory category = null; // subclass may use this as an indicator of which category to look in
	protected String title = null;
	protected LoadResult loadResult = LoadResult.not_loaded;
	protected SQLStyleRecord sqlStyleRec = null;
	protected long time = 0L;
	protected String curUrl = "";
	private String anchor = "";
	private String searchString = null;
	public int id;

	// constructor
	public Record(int id, ContentCategory category) {
		this.id = id;
		this.category = category;
	}

	// constructor
	public Record(int id, ContentCategory category, String title) {
		this.id = id;
		this.category = category;
		this.title = title;
	}

	// constructor
	public Record(int id, ContentCategory category, String title, long time) {
		this.id = id;
		this.category = category;
		this.title = title;
		this.time = time;
	}

	// constructor for parcelable
	public Record(Parcel parcel) {
		// Read order must match writeToParcel exactly. Time, curUrl, sqlStyleRec and loadResult
		// are not carried, so an unparcelled record starts at time 0 and not_loaded, and loads
		// again on first use.
		this.id = parcel.readInt();
		this.category = parcel.readParcelable(Category.class.getClassLoader()); 
		this.title = parcel.readString();
		this.anchor = parcel.readString();
		this.searchString = parcel.readString();
	}

	/*
	 *  initialize - resolves the category for this record and loads its title and
	 *  load result. For SQL-style categories the data is held in sqlStyleRec and
	 *  null is returned; otherwise the raw record bytes are returned (null on failure).
	 */
	protected byte[] initialize(Context context) {
		byte[] content = null;
		// The existing category name, if any, is passed as a hint with the id. The result replaces
		// the field and may be null, which ends in load_failure below.
		category = CategoriesDB.getCategoriesDB(context).find(context, id, category == null ? null : category.getName());
		if (category != null) {
			if (category.getIsSQLStyle(context)) {
				Log.i("jjj", "Record sqlite cat");
				// For SQL-style categories, title and load result come from the SQLStyleRecord,
				// and content stays null.
				this.sqlStyleRec = new SQLStyleRecord(context, id, category, category.getProperty(context, "css"), category.getMask(), null, !UBActivity.getTabMode()); 
				title = sqlStyleRec.title;
				loadResult = sqlStyleRec.loadResult;
			} else {
				DatabaseRec rec = category.getDBRec(context, id);
				if (rec != null) {
					Log.i("jjj", "Record rec!=null");
					content = rec.getRecordBytes();
					StringBuilder sb = new StringBuilder();
					// Only the first position (pmid) is collected, so the title stored here is the
					// first null-terminated string after the header.
					parseRecordData(content, sb, null, null, null, null);
					title = sb.toString();
					loadResult = LoadResult.load_success;
				} else {
					Log.i("jjj", "Record rec is null");
					loadResult = LoadResult.load_failure;
				}
			}		
		} else { // if here, we failed to determine the category; page load failed
			Log.i("ub","cat is null");
			loadResult = LoadResult.load_failure;
		}
		return content;
	}

	// parses the null-terminated strings that follow the 8-byte header; issue receives [end offset, issue number]
	public static void parseRecordData(byte[] data, StringBuilder pmid, StringBuilder autherList, StringBuilder totalAuthors, StringBuilder title, int[] issue) {
		// The issue number is read from the tail of the third string, so a scratch builder is
		// needed when the caller wants the issue but not the author count.
		if (issue != null && totalAuthors == null) {
			totalAuthors = new StringBuilder();
		}
		// Bytes 0 to 7 are a fixed header and are skipped.
		int i = 8; 
		i = parseStringInData(data, i, pmid);
		i = parseStringInData(data, i, autherList);
		i = parseStringInData(data, i, totalAuthors);
		i = parseStringInData(data, i, title);
		// Tries the last 3, then 2, 1 and 0 characters. For example, "Vol 12" fails on " 12"
		// because of the space, then parses "12". Strings shorter than 3 throw
		// StringIndexOutOfBounds, which is caught. Offset 0 gives an empty string that never
		// parses, so the fallback issue is 1.
		if (issue != null) {
			boolean read = false;
			int offset = 3;
			do {
				try {
					issue[1] = Integer.parseInt(totalAuthors.substring(totalAuthors.length()-offset, totalAuthors.length()));
					read = true;
				} catch (StringIndexOutOfBoundsException sioobe) {
					Log.e("ub", "Record.parseRecordData sioobe: " + sioobe + " issueSB: " + totalAuthors.toString());
				} catch (NumberFormatException nfe) {
					Log.e("ub", "Record.parseRecordData nfe: " + nfe +  " issueSB: " + totalAuthors.toString());
				}
				offset--;
			} while (!read && offset >= 0);
			if (!read) {
				issue[1] = 1;
			}
			// i is already one past the fourth terminator, so i - 1 is the index of that zero
			// byte.
			issue[0] = i - 1; 
		}
	}
	/**
	 * Returns the index just past the zero terminator. When sb is null the string is skipped.
	 * Otherwise each byte is cast to a char on its own, so multi-byte UTF-8 sequences are not
	 * decoded.
	 */
	private static int parseStringInData(byte[] data, int i, StringBuilder sb) {
		if (sb == null) {
			while(data[i] != 0) {
				i++;
			}
		} else {
			while(data[i] != 0) {
				sb.append((char)(data[i++]));
			}
		}
		return i+1;
	}

	/**
	 * A journal database existing for the code makes this a journal; a positive toc narrows it to
	 * a single article.
	 */
	public static RecordType getRecordType(Context context, int code, int toc) {
		if (Journal.dbExists(context, code)) {
			return toc > 0 ? RecordType.journalarticle : RecordType.journal;
		}
		return RecordType.index;
	}

	/**
	 * Same as the overload below but stamps the record with the current time.
	 */
	public static Record createRecord(Context context, String url, ContentCategory category, String title) {
		if (url != null) {
			RecordUrl recUrl = new RecordUrl(url);
			return createRecord(getRecordType(context, recUrl.getCode(), recUrl.getToc()), recUrl, category, title, System.currentTimeMillis());
		}
		return null;
	}

	public static Record createRecord(Context context, String url, ContentCategory category, String title, long time) {
		if (url != null) {
			RecordUrl recUrl = new RecordUrl(url);
			return createRecord(getRecordType(context, recUrl.getCode(), recUrl.getToc()), recUrl, category, title, time);
		}
		return null;
	}

	/**
	 * Any type other than journal or journalarticle, including index, builds an IndexRecord from
	 * the whole RecordUrl.
	 */
	public static Record createRecord(RecordType type, RecordUrl recUrl, ContentCategory category, String title, long time) {
		switch (type) {
			case journal:
				return new Journal(recUrl.getCode(), category, title, time);
			case journalarticle:
				return new JournalArticle(recUrl.getCode(), recUrl.getToc(), category, title, time);
			default:
				return new IndexRecord(recUrl, category, title, time);
		}
	}


	/*
	 * getCategory - the subclass may or may not want to override this.
	 */
	public Category getCategory(Context context) {
		// initialize() runs only when no category is held yet and no load was tried. Returns null
		// after a failed load even if a category object was passed to the constructor.
		if (category == null && loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return loadResult == LoadResult.load_failure ? null : category;
	}

	/*
	 * getTitle - this method may be overridden in the subclass, but this works if there
	 * is no title info available without loading the rest of the record
	 */
	public String getTitle(Context context) {
		// A title passed to the constructor is returned without loading anything.
		if (title == null && loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return loadResult == LoadResult.load_failure ? null : title;
	}

	/*
	 * getHTML - returns html text ready to be loaded into a WebView 
	 */
	public abstract String getHTML();

	/*
	 * processHTML - using the given context, ready the underlying html content 
	 * such that you could createWebView
	 */
	public abstract LoadResult processHTML(Context context);

	/**
	 * Only SQL-style records accept appended body text; all others report false.
	 */
	public boolean appendToHTMLBody(String data) {
		return sqlStyleRec != null ?  sqlStyleRec.appendToHTMLBody(data) : false;
	}

	public abstract int getCatCode();

	public abstract String getUrl();

	public boolean successfullyLoaded() {
		return loadResult == LoadResult.load_success;
	}

	/**
	 * Only ids are compared, so records with equal ids in different categories count as the same.
	 */
	public boolean isSameAs(Record r) {
		return r.id == this.id;
	}

	public long getTime() {
		return this.time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String toString() {
		// The title is cut to at most 15 characters.
		return id + ":" + (title == null ? "" : title.substring(0, Math.min(title.length(), 15))) + " - " + category;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here defines the parcel layout read by the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeParcelable(category, flags);
		dest.writeString(title);
		dest.writeString(anchor);
		dest.writeString(searchString);
	}

	public String getCurUrl() {
		return curUrl;
	}

	public void setCurUrl(String url) {
		// A URL without '#' gets a page anchor taken from its text after the last '-'. For
		// example, "x-42" becomes "x-42#page42". With no '-', lastIndexOf gives -1, so the whole
		// URL is repeated after "#page".
		curUrl = url.contains("#") ? url : url + "#page" + url.substring(url.lastIndexOf("-")+1);
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public String getAnchor() {
		return this.anchor;
	}

	public String getSearchString() {
		return this.searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * Non-SQL records report type 1. getExamId below reports -1 in the same case.
	 */
	public int getType(Context context) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return sqlStyleRec != null ? sqlStyleRec.getType() : 1;
	}
	public int getExamId(Context context) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return sqlStyleRec != null ? sqlStyleRec.getExamId() : -1;
	}
	public int getId() { 
		return id;
	}

	public boolean isTagged(Context context) {
		return FavoritesDB.getInstance(context).getIsTagged(this);
	}

	// Savable implementation ////////////////////////////////////////////////////////
	@Override
	public String getKeyString() {
		// For example, type code FTD, catcode 5 and code 42 give "FTD-5-42".
		int code = new RecordUrl(getUrl()).getCode();
		int catcode = getCatCode();
		return String.format("%s-%s-%s", getSavableTypeCode().name(), catcode, code); 
	}

	/**
	 * Same format as getKeyString(), but with a caller-supplied catcode instead of getCatCode().
	 */
	public String getKeyString(int catcode) {
		int code = new RecordUrl(getUrl()).getCode();
		return String.format("%s-%s-%s", getSavableTypeCode().name(), catcode, code); 
	}

	@Override
	public String getRemoveWhereClause() {
		// The placeholders follow the order of getRemoveWhereArgs: code, toc (not the section, which
		// is no part of the key).
		return String.format("%s = ? AND %s = ?", "code", "toc");
	}


	/**
	 * Arguments are code then toc, matching the two placeholders of getRemoveWhereClause.
	 */
	@Override
	public String[] getRemoveWhereArgs() {
		RecordUrl recUrl = new RecordUrl(getUrl());
		int code = recUrl.getCode();
		int toc = recUrl.getToc();
		return new String[] {String.valueOf(code), String.valueOf(toc)}; 
	}


	@Override
	public ContentValues getAddContentValues(Context context, boolean createNewRequired) {
		// Only when createNewRequired is true must the record have loaded. Otherwise values are
		// built anyway, and getTitle below may trigger initialize().
		if (createNewRequired) {
			if (!successfullyLoaded()) {
				return null;
			}
		}
		// a category may lock out one record from being saved
		final String oneLockedStr = ContentCategory.getProperty(context, getCatCode(), "onelocked");
		if (oneLockedStr != null) {
			// The "onelocked" property must hold an integer; any other text throws
			// NumberFormatException here.
			final int oneLockedId = Integer.parseInt(oneLockedStr);
			if (getId() == oneLockedId) {
				return null;
			}
		}
		RecordUrl recUrl = new RecordUrl(getUrl());
		int code = recUrl.getCode();
		int toc = recUrl.getToc();
		String page = recUrl.getSection();
		int catcode = getCatCode();
		String title = getTitle(context);

		ContentValues cv = new ContentValues();
		cv.put("key_string", getKeyString());
		cv.put("time", getTime()); 
		cv.put("code", code);
		cv.put("toc", toc);
		cv.put("page", page);
		cv.put("title", title);
		cv.put("catcode", catcode);
		cv.put("type", SavableContract.SavableType.record.name()); 
		return cv;	
	}

	/**
	 * Reuses the normal values but files them under another category by replacing key_string and
	 * catcode.
	 */
	public ContentValues getAddContentValues(Context context, boolean createNewRequired, int catcode) {
		ContentValues cv = getAddContentValues(context, createNewRequired);
		if (cv == null) {
			return null;
		}
		cv.put("key_string", getKeyString(catcode));
		cv.put("catcode", catcode);
		return cv;
	}


	@Override
	public SavableContract.SavableType getSavableType() {
		return SavableContract.SavableType.record;
	}


	@Override
	public SavableContract.SavableTypeCode getSavableTypeCode() {
		return SavableContract.SavableTypeCode.FTD;
	}
	//////////////////////////////////////////////////////////////////////////////////

	public void writeHTML(Context context) {
		// writes html to content.html in the data directory
		File f;
		FileOutputStream fos;
		// The file name is appended to the data directory string with no separator inserted.
		String outFName = UBActivity.getDataDir(context) + "content.html";
		f = new File(outFName);
		try {
			// createNewFile leaves an existing file in place; the FileOutputStream then truncates
			// it. getBytes() uses the platform default charset, not ENCODING.
			f.createNewFile();
			fos = new FileOutputStream(f);
			fos.write(getHTML().getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
