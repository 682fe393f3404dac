/*
 * Models a note or highlight tied to a record by catcode and code. It covers length characters
 * from startLocation and carries a color, text and a timestamp in milliseconds. Notes move between
 * screens as Parcelables. They are written out as a caret-separated ID string or as JSON, and
 * toNote rebuilds them from JSON. toRecord and toFavMedRec turn a note back into the record it
 * points at. The script constants hold HTML tags that load the note scripts from the app's assets.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Parcelable {

	public static final String TAG = "NOTES";
	public static final String NOTES_JS_SRC = "notes.js";
	public static final String NOTES_AN_JS_SRC = "notes_an.js";
	public static final String JQUERY_JS_SRC = "jquery-3.3.1.min.js";
	/**
	 * Script tags for the two note scripts, loaded from the app's assets folder.
	 */
	public static final String NOTES_JS_INCLUDES = "<script src='file:///android_asset/" + NOTES_JS_SRC + "' type='text/javascript'></script>" +
    											   "<script src='file:///android_asset/" + NOTES_AN_JS_SRC + "' type='text/javascript'></script>";
	public static final String JQUERY_INCLUDE = "<script src='file:///android_asset/" + JQUERY_JS_SRC + "' type='text/javascript'></script>";
	/**
	 * Prefix that marks URLs to be handled as notes, checked by isNoteUrl.
	 */
	public static final String URL_PREFIX = "note://";
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
	public enum Type {
		FTD, MLC, MLS, MLU, PBN, MBN
	}
	public enum Color {
		pink, green, yellow, blue
	}
	/**
	 * Stays -1 until the note gets a database id from the second constructor, setDBId or a parcel.
	 */
	private int id = -1;
	private Type type = Type.FTD;
	private int catcode;
	private int code;
	private int length;
	private String startLocation;
	private Color color = Color.yellow;
	private long time;
	private String note = "";
	private String title = "";
	private String screenName = "";

	public Note() {}

	public Note(Type type, int catcode, int code, int length, String startLocation, Color color, long time, String note, String title, String screenName) {
		super();
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = color;
		this.time = time;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}

	public Note(int id, Type type, int catcode, int code, int length, String startLocation, Color color, long time, String note, String title, String screenName) {
		super();
		this.id = id;
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = color;
		this.time = time;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}

	/**
	 * Reads id, the four ints, the four strings, then type, color and time.
	 */
	public Note(Parcel in) {
		super();
		this.id = in.readInt();
		this.catcode = in.readInt();
		this.code = in.readInt();
		this.length = in.readInt();
		this.startLocation = in.readString();
		this.note = in.readString();
		this.title = in.readString();
		this.screenName = in.readString();
		// Type and color travel as their names, so both sides must use the same constant names. An
		// unknown name makes valueOf throw IllegalArgumentException.
		this.type = Type.valueOf(in.readString());
		this.color = Color.valueOf(in.readString());
		this.time = in.readLong();
	}

	/**
	 * Joins type, catcode, code, startLocation, length and the color name with carets, then adds
	 * the note text, a bar and a UTC date. With useCurrentDate the date is the current time
	 * instead of the note's time. For example, an FTD note with catcode 5, code 12, startLocation
	 * "a", length 3, color yellow and text "x^y" gives "FTD^5^12^a^3^yellow^x y|" followed by the
	 * date.
	 */
	public String getID(boolean useCurrentDate) {
		String dt = (useCurrentDate)? getCurrentDate() : getDate();
		return this.type + "^" +
           	   this.catcode + "^" +
           	   this.code + "^" +
           	   this.startLocation + "^" +
           	   this.length + "^" +
           	   this.color.name() + "^" +
           	   escapeSpecialChars(this.note) +
           	   "|" + dt;
	}
	
	/**
	 * Replaces each caret with a space so the text cannot add fields to the caret-separated ID.
	 * The caret is escaped because replaceAll takes a regular expression.
	 */
	private String escapeSpecialChars(String note) {
		note = note.replaceAll("\\^", " ");
		return note;
	}
	
	public String getID() {
		return getID(false);
	}

	public int getDBID() {
		return this.id;
	}
	public int getLength() {
		return this.length;
	}
	public String getStartLocation() {
		return this.startLocation;
	}
	public int getCatcode() {
		return this.catcode;
	}
	public int getCode() {
		return this.code;
	}
	public Type getType() {
		return this.type;
	}
	public long getTime() {
		return this.time;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return this.title;
	}
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	public String getScreenName() {
		return this.screenName;
	}
	/**
	 * Formats time as UTC "yyyy-MM-dd HH:mm:ss", the pattern toNote parses. Dates therefore
	 * round-trip to the second and lose their milliseconds.
	 */
	public String getDate() {
		Date dateTime = new Date(this.time);
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		  return sdf.format(dateTime);
	}
	public String getCurrentDate() {
		Date dateTime = new Date(System.currentTimeMillis());
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		  return sdf.format(dateTime);
		}
	public Color getColor() {
		return this.color;
	}
	public String getNote() {
		return this.note;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public void setNote(String note) {
		this.note  = note;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public void setCatcode(int catcode) {
		this.catcode = catcode;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}
	public void setDBId(int dbId) {
		this.id = dbId;
	}
	/**
	 * Only PBN notes are read-only.
	 */
	public boolean isEditable() {
		return this.type != Type.PBN;
	}
	/**
	 * Holds only id, startLocation, length, note and color, with color given as its enum name. A
	 * JSONException is logged and the partly filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", this.id);
			jo.put("startLocation", this.startLocation);
			jo.put("length", this.length);
			jo.put("note", this.note);
			jo.put("color", this.color);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return jo;
	}
	/**
	 * Checks the prefix with case counted.
	 */
	public static boolean isNoteUrl(String url) {
		return url.startsWith(URL_PREFIX);
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as read by Note(Parcel)
		dest.writeInt(this.id);
		dest.writeInt(this.catcode);
		dest.writeInt(this.code);
		dest.writeInt(this.length);
		dest.writeString(this.startLocation);
		dest.writeString(this.note);
		dest.writeString(this.title);
		dest.writeString(this.screenName);
		dest.writeString(this.type.name());
		dest.writeString(this.color.name());
		dest.writeLong(this.time);
	}
	/**
	 * Builds the record from code, with 0 as the second RecordUrl argument and the category looked
	 * up by catcode.
	 */
	public Record toRecord(Context c) {
		CategoriesDB db = CategoriesDB.getCategoriesDB(c);
		RecordUrl url = new RecordUrl(this.code, 0);
		Record result = Record.createRecord(Record.getRecordType(c, this.code, 0),
											 url, db.getCategory(c, this.catcode),
											 null,
											 0);
		return result;
	}
	public FavMedRecord toFavMedRec(Context c) {
		FavMedRecord result;
		// Medline notes become a citation built from code and title. Any other catcode goes
		// through the same record lookup as toRecord.
		if (this.catcode == MedlineCategory.MEDLINE_CATCODE) { // medlines
			Citation citation = new Citation(this.code, this.title);
			result = new FavMedRecord(c, citation);
		}
		else {
			CategoriesDB db = CategoriesDB.getCategoriesDB(c);
			RecordUrl url = new RecordUrl(this.code, 0);
			result = new FavMedRecord(c, Record.createRecord(Record.getRecordType(c, this.code, 0),
								      		url, db.getCategory(c, this.catcode),
								      		null,
								      		0));
		}
		return result;
	}
	/**
	 * Returns the same caret-separated ID as getID(), stamped with the note's own time.
	 */
	public String toString() {
		return getID();
	}
	/**
	 * Rebuilds a note from JSON. The keys type, code, catcode, startLocation, length,
	 * highlightColor, date and note are required, and a missing one throws JSONException. An
	 * unparseable date leaves time at 0, an unknown color falls back to yellow, and a missing
	 * screenName becomes empty. The title is left empty and the id stays -1.
	 */
	public static Note toNote(JSONObject no) throws JSONException, ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String type = no.getString("type");
		int recordCode = no.getInt("code");
		int catcode = no.getInt("catcode");
		String startLocation = no.getString("startLocation");
		int length =  no.getInt("length");
		String highlightColor = no.getString("highlightColor");
		String noteDate = no.getString("date");
		String noteText = no.getString("note");
		long time = 0;
		try {
			time = sdf.parse(noteDate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Color color = null;
		try {
			color = Note.Color.valueOf(highlightColor);
		} catch (Exception e) {
			color = Note.Color.yellow;
			Log.i(TAG, e.getMessage());
		}
		
		String screenName;
		try {
			screenName = no.getString("screenName");
		} catch (JSONException e1) {
			screenName = "";
			Log.e(TAG, e1.getMessage());
		}
		// Type.valueOf throws IllegalArgumentException for an unknown type name.
		Note result = new Note(Note.Type.valueOf(type), catcode, recordCode, length, startLocation, color, time, noteText, "", screenName);
		return result;
	}
	 /**
	  * Parses "yyyy-MM-dd HH:mm:ss.SSS" with an English locale and the default time zone, unlike
	  * the UTC formats above.
	  */
	 private static long dateToTime(String utcDate) throws ParseException {
		 // Set format of the  date string
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		 Date date = null;
		 date = formatter.parse(utcDate);
		 return date.getTime();
	 }
}
