package com.quanetix.android.record;

/**
 * The address of a record: "<code>-<toc>-<section>", e.g. "1001-0-2" (record 1001, section 2).
 * Toc is an article of a journal (0 for other records). The shorter forms "1001" and "1001-0"
 * mean section 0. A "#page<N>" fragment gives the section too ("1001#page2" is "1001-0-2");
 * any other fragment is an anchor, and the section is then "#anchor".
 */
public class RecordUrl {
	private int code = 0;
	private int toc = 0;
	private String section = "0";

	public RecordUrl(String url) {
		String[] parts = getRecordCodeFromURL(url).split("-");
		code = parseInt(parts[0]);
		if (parts.length > 1) {
			toc = parseInt(parts[1]);
		}
		if (parts.length > 2) {
			section = parts[2];
		}
		String anchor = getAnchorFromURL(url);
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
			section = parseInt(new RecordUrl(url).getSection());
		}
		if (html != null && !html.contains("\"page" + section + "\"")) {
			return url;
		}
		return url + "#page" + section;
	}
}
