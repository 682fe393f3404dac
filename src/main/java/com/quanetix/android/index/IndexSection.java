/*
 * Pairs a jump label with a list position in two public, mutable fields.
 */
package com.quanetix.android.index;

/**
 * A jump label of an index list (e.g. a letter) and the 0-based position it jumps to.
 */
public class IndexSection {
	public String name;
	public int position;

	public IndexSection(String name, int position) {
		this.name = name;
		this.position = position;
	}
}
