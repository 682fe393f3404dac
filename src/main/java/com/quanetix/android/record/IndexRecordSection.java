/*
 * Turns a record page into a section tree in one regex pass, using a stack of open sections to
 * choose each node's parent by level, and carries the tree as a Parcelable. flatten walks the tree
 * depth-first in document order, and getNumSections counts that walk. Each node writes its five
 * fields and then its children, recursively through writeTypedList, and the Parcel constructor
 * reads them back in the same order.
 */
package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sections of a record as a tree. A section is a page anchor followed by its heading:
 * &lt;a name="page3"&gt;&lt;/a&gt;&lt;h2 class="h2"&gt;Dosage&lt;/h2&gt;. The heading's class
 * gives the level (h = 0, h2 = 1, h3 = 2, h4 = 3); background-color and color in its style
 * attribute give the section's own colours. The root (level -1) holds the top sections.
 */
public class IndexRecordSection implements Parcelable {
	/**
	 * Group 1 is the page id (word characters), group 2 the heading class, group 3 the rest of the
	 * h2 tag, and group 4 the heading's inner html up to the first "</h2>". DOTALL lets a heading
	 * span lines.
	 */
	private static final Pattern SECTION = Pattern.compile(
			"<a name=\"page(\\w+)\"[^>]*>(?:\\s*</a>)?\\s*<h2 class=\"(h[1-4]?)\"([^>]*)>(.*?)</h2>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BACKGROUND = Pattern.compile("background-color\\s*:\\s*(#[0-9a-fA-F]{6,8})");
	/**
	 * The (^|[^-]) guard stops "color" from matching inside "background-color":
	 * "background-color:#112233;color:#445566" gives fc "#445566".
	 */
	private static final Pattern FOREGROUND = Pattern.compile("(?:^|[^-])color\\s*:\\s*(#[0-9a-fA-F]{6,8})");

	public int level;
	public String title;
	// the section's page number, as in "#page<page>"
	public String page;
	// background and font colours, null when the heading sets none
	public String bc;
	public String fc;
	private ArrayList<IndexRecordSection> children = new ArrayList<IndexRecordSection>();

	public static final Parcelable.Creator<IndexRecordSection> CREATOR = new Parcelable.Creator<IndexRecordSection>() {
		public IndexRecordSection createFromParcel(Parcel in) {
			return new IndexRecordSection(in);
		}
		public IndexRecordSection[] newArray(int size) {
			return new IndexRecordSection[size];
		}
	};

	private IndexRecordSection(int level, String title, String page, String bc, String fc) {
		this.level = level;
		this.title = title;
		this.page = page;
		this.bc = bc;
		this.fc = fc;
	}

	public IndexRecordSection(Parcel in) {
		level = in.readInt();
		title = in.readString();
		page = in.readString();
		bc = in.readString();
		fc = in.readString();
		// Children follow the node's own fields, as writeToParcel writes them, and each child
		// reads its own subtree.
		in.readTypedList(children, CREATOR);
	}

	/** Builds the section tree of a record's html. */
	static IndexRecordSection parse(String html) {
		// The root's level -1 is below every heading level, so the pop loop always stops at it and
		// the stack never empties.
		IndexRecordSection root = new IndexRecordSection(-1, "", "0", null, null);
		Stack<IndexRecordSection> open = new Stack<IndexRecordSection>();
		open.push(root);
		Matcher m = SECTION.matcher(html);
		while (m.find()) {
			String cls = m.group(2);
			// Class "h" gives 0, "h2" gives '2' - '1' = 1 and "h4" gives 3; "h1" also gives 0, the
			// same as "h".
			int level = cls.length() == 1 ? 0 : cls.charAt(1) - '1';
			Matcher bm = BACKGROUND.matcher(m.group(3));
			Matcher fm = FOREGROUND.matcher(m.group(3));
			// The title is the heading's html converted to plain text and trimmed.
			IndexRecordSection s = new IndexRecordSection(level, Html.fromHtml(m.group(4)).toString().trim(), m.group(1),
					bm.find() ? bm.group(1) : null, fm.find() ? fm.group(1) : null);
			// a section goes under the nearest section before it of a lower level
			while (open.peek().level >= level) {
				open.pop();
			}
			// For levels 1, 2, 1 in turn: the second becomes the first's child, and the third pops
			// both and joins the root.
			open.peek().children.add(s);
			open.push(s);
		}
		return root;
	}

	/** @return every section below this one, in document order */
	public ArrayList<IndexRecordSection> flatten() {
		ArrayList<IndexRecordSection> list = new ArrayList<IndexRecordSection>();
		for (IndexRecordSection child : children) {
			list.add(child);
			list.addAll(child.flatten());
		}
		return list;
	}

	public int getNumSections() {
		return flatten().size();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(level);
		out.writeString(title);
		out.writeString(page);
		out.writeString(bc);
		out.writeString(fc);
		out.writeTypedList(children);
	}
}
