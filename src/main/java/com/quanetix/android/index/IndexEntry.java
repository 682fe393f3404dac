/*
 * Holds one index row's display data and its target: a record id, page and optional anchor. It
 * also carries state that searches and the interaction checker set later: a search string, a list
 * position and an interaction flag. Identity for sets and maps uses only a few of these fields, as
 * equals shows.
 */
package com.quanetix.android.index;

import com.quanetix.android.record.IndexRecord;

/**
 * One row of an index list (a catind row): a record, or a sub-index when isSubindex().
 * For a record the id is the record code; for a sub-index it is the row's id and the page its
 * position.
 */
public class IndexEntry {
	private String name;
	private int id;
	private int page;
	private int catCode;
	private boolean subindex = false;
	private boolean alpha = false;
	private String image = null;
	private String parentName = null;
	// anchor in the record that the entry opens at, null for none
	private String a = null;
	// catind type: 2 is an exam
	private int type = 1;
	private String searchString = null;
	/**
	 * The position stays -1 until setIndexPosition is called.
	 */
	private int indexPosition = -1;
	private boolean isInteraction = false;

	/** A placeholder entry with id -1. */
	public IndexEntry(String name) {
		this.name = name;
		// Page and catCode stay 0 and there is no anchor, so getUrl would point at page "0" of id
		// -1.
		this.id = -1;
	}

	public IndexEntry(String name, int id, int page, int catCode, String a) {
		this.name = name;
		this.id = id;
		this.page = page;
		this.catCode = catCode;
		this.a = a;
	}

	public IndexEntry(String name, int id, int page, int catCode, boolean subindex, boolean alpha,
			String image, String parentName, String a, int type) {
		this(name, id, page, catCode, a);
		this.subindex = subindex;
		this.alpha = alpha;
		this.image = image;
		this.parentName = parentName;
		this.type = type;
	}

	public String getName() { return name; }

	public int getId() { return id; }

	public int getPage() { return page; }

	public int getCatCode() { return catCode; }

	public boolean isSubindex() { return subindex; }

	public boolean isAlpha() { return alpha; }

	public String getImageName() { return image; }

	public boolean hasImageName() { return image != null && image.length() > 0; }

	/** @return the text of the list the entry is in (a search result's breadcrumb), or null */
	public String getParentName() { return parentName; }

	public int getCatindType() { return type; }

	/**
	 * @return the URL of the record the entry opens, at its anchor if it has one, else at its
	 * page (see RecordUrl)
	 */
	public String getUrl() {
		// An entry with id 42 and anchor "dose" passes "#dose". Without an anchor, an entry on
		// page 3 passes "3".
		return IndexRecord.getUrl(id, a != null ? "#" + a : String.valueOf(page));
	}

	public String getSearchString() { return searchString; }

	public void setSearchString(String searchString) { this.searchString = searchString; }

	public int getIndexPosition() { return indexPosition; }

	public void setIndexPosition(int indexPosition) { this.indexPosition = indexPosition; }

	/** @return true for an interaction row of the interaction checker, false for a drug */
	public boolean getIsInteraction() { return isInteraction; }

	public void setIsInteraction(boolean isInteraction) { this.isInteraction = isInteraction; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IndexEntry)) {
			return false;
		}
		IndexEntry e = (IndexEntry) o;
		// Only id, page, catCode, subindex and name take part. Entries that differ only in anchor,
		// image, type, parent name or search state are equal and collapse in hash sets.
		return e.id == id && e.page == page && e.catCode == catCode && e.subindex == subindex
				&& (name == null ? e.name == null : name.equals(e.name));
	}

	@Override
	public int hashCode() {
		// The hash leaves out subindex, which equals checks; equal entries still hash alike. The
		// int arithmetic wraps on overflow.
		return ((catCode * 31 + id) * 31 + page) * 31 + (name == null ? 0 : name.hashCode());
	}
}
