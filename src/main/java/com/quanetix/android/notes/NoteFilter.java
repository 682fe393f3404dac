/*
 * Describes a filter on the notes list: a type (all, by color or by screen name), a display title
 * and a value. Filters are passed between screens as Parcelables. getFilterButtonColor picks the
 * filter button's color from the type and value.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

public class NoteFilter implements Parcelable {
	public static final String TAG = "NOTE_FILTER";
	public static final Parcelable.Creator<NoteFilter> CREATOR = new Parcelable.Creator<NoteFilter>() {
        public NoteFilter createFromParcel(Parcel in) {
            return new NoteFilter(in);
        }

        public NoteFilter[] newArray(int size) {
            return new NoteFilter[size];
        }
    };
	public static final String INDIVIDUAL_BLUE_PREFIX = " - ";
	/**
	 * Value that getFilterButtonColor matches without regard to case to choose the individual blue
	 * color.
	 */
	public static final String MY_BLUE_VALUE = "My Blue Notes";
	public enum Type {
		ALL, COLOR, SCREENNAME
	}
	private Type type = Type.COLOR;
	private String title = "";
	private String value = "";
	public NoteFilter(Type type, String title, String value) {
		super();
		this.type = type;
		this.title = title;
		this.value = value;
	}
	/**
	 * type, title and value are all restored from the parcel.
	 */
	public NoteFilter(Parcel in) {
		super();
		this.title = in.readString();
		this.value = in.readString();
		this.type = Type.valueOf(in.readString());
	}
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Type getType() {
		return this.type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public String getValue() {
		return this.value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes title, value and then the type name, the order NoteFilter(Parcel) reads them in.
	 * Changing one side alone garbles the restored filter.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.value);
		dest.writeString(this.type.name());
	}
	/**
	 * A COLOR filter's value must exactly match pink, green, yellow or blue, or the button is
	 * white. Filters of other types get individual blue if they are SCREENNAME or if their value
	 * is "My Blue Notes" in any case, so an ALL filter with that value is blue too. All remaining
	 * filters are white.
	 */
	public static int getFilterButtonColor(NoteFilter nf, Activity a) {
		String nt = nf.getType().name();
		String nv = nf.getValue();
		if (nt.equalsIgnoreCase(NoteFilter.Type.COLOR.name())) {
			switch (nv) {
			case "pink":
				return a.getResources().getColor(R.color.notes_pink);
			case "green":
				return a.getResources().getColor(R.color.notes_green);
			case "yellow":
				return a.getResources().getColor(R.color.notes_yellow);
			case "blue":
				return a.getResources().getColor(R.color.notes_blue);
			default:
	    		return a.getResources().getColor(R.color.notes_white);
			}
		}
		else if (nt.equalsIgnoreCase(NoteFilter.Type.SCREENNAME.name()) || 
			     nv.equalsIgnoreCase(NoteFilter.MY_BLUE_VALUE)) {
    		return a.getResources().getColor(R.color.notes_individual_blue);
		}
		else {
    		return a.getResources().getColor(R.color.notes_white);
		}
	}
}
