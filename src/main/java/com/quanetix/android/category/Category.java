/*
 * Defines the common state of every category: name, version, a count and a load result. The static
 * factory turns a cats.db row into the matching subclass. Categories are Parcelable so they can be
 * passed between activities. Subclasses read and write the base fields through the protected
 * Parcel constructor and writeToParcel.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every entry in the category list: content categories and the pseudo categories
 * (favorites, history, notes, web, flashcards, literature).
 */
public abstract class Category implements Parcelable {

	public enum LoadResult {not_loaded, load_failure, load_success};

	/** Kind of a cats.db row; its ordinal is what cats.cattype stores, so new kinds go last. */
	public enum CatType {content, interactions, journal};

	protected String name;
	protected int version;
	protected int numCats;
	/**
	 * loadResult is not written to the parcel. A category rebuilt from a parcel always starts as
	 * not_loaded.
	 */
	protected LoadResult loadResult = LoadResult.not_loaded;

	protected Category() {
	}

	protected Category(Parcel source) {
		name = source.readString();
		version = source.readInt();
		numCats = source.readInt();
	}

	protected Category(String name, int version, int numCats) {
		this.name = name;
		this.version = version;
		this.numCats = numCats;
	}

	/**
	 * Builds the category of one cats.db row: cattype picks the class.
	 */
	public static Category createCategory(Context context, String name, int version, int catCode, int metaid, int cattype) {
		// The stored cattype is compared with the enum ordinals. For example, 1 gives a
		// DrugInteractionsCategory and 2 a JournalCategory, while 0 or any unknown value falls
		// through to ContentCategory. The catCode goes in the third constructor slot, and the
		// count is always 0.
		if (cattype == CatType.interactions.ordinal()) {
			return new DrugInteractionsCategory(name, version, catCode, 0);
		} else if (cattype == CatType.journal.ordinal()) {
			return new JournalCategory(name, version, catCode, 0);
		}
		return new ContentCategory(name, version, catCode, 0);
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public int getVersion() { return version; }

	public boolean getIsClickable() {
		return true;
	}

	@Override
	public String toString() { return name + " " + version; }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// same order as the Parcel constructor reads
		out.writeString(name);
		out.writeInt(version);
		out.writeInt(numCats);
	}
}
