/*
 * Parses a record address into code, toc and section in one pass of the constructor. The fragment
 * is split off, the scheme and any second colon part are dropped, the rest is split on '-', and a
 * fragment then overrides the section. Parts that do not parse as numbers become 0 instead of
 * throwing. The static helpers split off or add the fragment; appendSectionHash builds an instance
 * only to read a section.
 */
package com.quanetix.android.record;

/**
 * The address of a record: "batman:<code>-<toc>-<section>", e.g. "batman:1001-0-2" (record 1001,
 * section 2); the scheme may be left out. Toc is an article of a journal (0 for other records).
 * The shorter forms "1001" and "1001-0" mean section 0, and so does a flashcard's link to a record,
 * "ap:<code>:<type>". A "#page<N>" fragment gives the section too ("1001#page2" is "1001-0-2");
 * any other fragment is an anchor, and the section is then "#anchor". A record's page is loaded
 * with its URL as base, so that links within the page ("#page3") come back as record URLs.
 */
public class RecordUrl {
	static final String SCHEME = "batman:";

	private int code = 0;
	private int toc = 0;
	/**
	 * Defaults used when the address leaves parts out: toc 0 and section "0".
	 */
	private String section = "0";

	public RecordUrl(String url) {
		String address = getRecordCodeFromURL(url);
		int colon = address.indexOf(':');
		if (colon >= 0) {
			// drop the scheme, and a flashcard link's ":<type>"
			address = address.substring(colon + 1);
			colon = address.indexOf(':');
			if (colon >= 0) {
				address = address.substring(0, colon);
			}
		}
		// "ap:1001:2" leaves "1001" here; "batman:1001-0-2" leaves "1001-0-2", which gives code
		// 1001, toc 0 and section "2".
		String[] parts = address.split("-");
		code = parseInt(parts[0]);
		if (parts.length > 1) {
			toc = parseInt(parts[1]);
		}
		if (parts.length > 2) {
			section = parts[2];
		}
		String anchor = getAnchorFromURL(url);
		// "1001#page2" sets section "2", "1001#dose" sets "#dose", and an empty fragment keeps the
		// section from the address.
		if (anchor.startsWith("page")) {
			section = anchor.substring(4);
		} else if (anchor.length() > 0) {
			section = "#" + anchor;
		}
	}

	public RecordUrl(int code) {
		this.code = code;
	}

	public RecordUrl(int code, int toc) {
		this.code = code;
		this.toc = toc;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// not a record address (e.g. a web page): code 0
			return 0;
		}
	}

	public int getCode() { return code; }

	public int getToc() { return toc; }

	public String getSection() { return section; }

	/** @return the part of url after '#', or "" */
	public static String getAnchorFromURL(String url) {
		int i = url.indexOf('#');
		return i < 0 ? "" : url.substring(i + 1);
	}

	/** @return url without its '#' fragment */
	public static String getRecordCodeFromURL(String url) {
		int i = url.indexOf('#');
		return i < 0 ? url : url.substring(0, i);
	}

	/**
	 * Adds "#page<section>" to a record URL that has no fragment, so that the page can be jumped
	 * to once loaded. A negative section takes the one in url; when html is given, the hash is
	 * only added if html holds that page's anchor.
	 */
	public static String appendSectionHash(String url, String html, int section) {
		if (url == null || url.contains("#")) {
			return url;
		}
		if (section < 0) {
			// A section such as "#dose" does not parse, so it becomes 0.
			section = parseInt(new RecordUrl(url).getSection());
		}
		// Section 3 needs "page3" in quotes somewhere in the html, as the anchor's name="page3"
		// attribute has it.
		if (html != null && !html.contains("\"page" + section + "\"")) {
			return url;
		}
		return url + "#page" + section;
	}
}
