/*
 * Carries one hit's values, set once in the constructor and only read afterwards; the snippet is a
 * CharSequence so that it keeps its highlight spans.
 */
package com.quanetix.android.search;

/**
 * One full-text hit: the record (docid = record code) of a category, its title and a snippet of
 * its text with the matched terms highlighted.
 */
public class SearchResult {

	private String title;
	private int docid;
	private int catCode;
	private CharSequence snippet;

	public SearchResult(String title, int docid, int catCode, CharSequence snippet) {
		this.title = title;
		this.docid = docid;
		this.catCode = catCode;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public int getDocid() {
		return docid;
	}

	public int getCatCode() {
		return catCode;
	}

	public CharSequence getSnippet() {
		return snippet;
	}
}
