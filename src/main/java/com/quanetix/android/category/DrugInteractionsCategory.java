/*
 * Marks a content category as the drug-interaction checker's category. It adds no state of its
 * own, so both constructors and CREATOR hand everything to ContentCategory. CREATOR lets a parcel
 * rebuild this concrete class, which is how an Intent carries it to the checker.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content category of cattype interactions (property type=interactions): the drug-interaction checker.
 */
public class DrugInteractionsCategory extends ContentCategory {

	public static final Parcelable.Creator<DrugInteractionsCategory> CREATOR = new Parcelable.Creator<DrugInteractionsCategory>() {
		public DrugInteractionsCategory createFromParcel(Parcel source) {
			return new DrugInteractionsCategory(source);
		}
		public DrugInteractionsCategory[] newArray(int size) {
			return new DrugInteractionsCategory[size];
		}
	};

	public DrugInteractionsCategory(Parcel source) {
		super(source);
	}

	public DrugInteractionsCategory(String catName, int catVersion, int catCode, int catNumCats) {
		super(catName, catVersion, catCode, catNumCats);
	}
}
