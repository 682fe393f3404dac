/*
 * Represents a clickable category for one index node inside a parent category. It takes its
 * category code and name from that parent. It travels between Android components as a Parcelable
 * that writes the base category fields followed by its own three fields.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.index.IndexNode;

public class IndexNodeCategory extends ContentCategory {
	private IndexNode indexNode;
	private int indexNodePosition;
	private ContentCategory parentCat;

 	public IndexNodeCategory(ContentCategory parentCat, IndexNode indexNode, int indexNodePosition) {
		this.parentCat = parentCat;
		this.indexNode = indexNode;
		this.indexNodePosition = indexNodePosition;
		// The code and name are copied once, so later changes to the parent do not reach this
		// object.
		this.catCode = parentCat.catCode;
		this.setName(parentCat.getName());
	}

	public IndexNodeCategory(Parcel in) {
		// Reads must follow the same order writeToParcel uses: base fields, parent, node, then
		// position.
		super(in);
		parentCat = (ContentCategory) in.readParcelable(ContentCategory.class.getClassLoader());
		indexNode = (IndexNode) in.readParcelable(IndexNode.class.getClassLoader());
		indexNodePosition = in.readInt();
	}

	public String getIndexNodeName() {
		// Returns a placeholder text instead of throwing when no node was set.
		return indexNode == null ? "null index node" : indexNode.getName();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writing the base fields first is required, because the Parcel constructor reads them
		// first through super.
		super.writeToParcel(out, flags);
		out.writeParcelable(parentCat, flags);
		out.writeParcelable(indexNode, flags);
		out.writeInt(indexNodePosition);
	}

	@Override
	public boolean getIsClickable(){
		return true;
	}

	public static final Parcelable.Creator<IndexNodeCategory> CREATOR = new Parcelable.Creator<IndexNodeCategory>() {
        public IndexNodeCategory createFromParcel(Parcel in) {
            return new IndexNodeCategory(in);
        }

        public IndexNodeCategory[] newArray(int size) {
            return new IndexNodeCategory[size];
        }
    };

	public IndexNode getIndexNode() {
		return indexNode;
	}

	public int getIndexNodePosition() {
		return indexNodePosition;
	}

	public ContentCategory getParentCat() {
		return parentCat;
	}
}
