/*
 * Holds one suggestion row's text and whether it may be tapped; rows start clickable, and a
 * message row is marked otherwise with setClickable(false).
 */
package com.quanetix.android.search;

/**
 * A suggestion row: the whole query to search for, or a message row that cannot be tapped.
 */
public class SuggestedWord {

	private String word;
	private boolean clickable = true;

	public SuggestedWord(String word) {
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
}
