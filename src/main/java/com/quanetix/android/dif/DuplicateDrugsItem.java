/*
 * Wraps the names of the chosen drugs that share one drug code. The list is stored by reference,
 * not copied, so later changes the caller makes show through getNames.
 */
package com.quanetix.android.dif;

import java.util.ArrayList;

/**
 * A drug code that more than one chosen drug holds (e.g. a brand and its generic both chosen).
 */
public class DuplicateDrugsItem {

	private ArrayList<String> names;

	public DuplicateDrugsItem(ArrayList<String> names) {
		this.names = names;
	}

	/** @return the names of the chosen drugs that hold the code */
	public ArrayList<String> getNames() {
		return names;
	}
}
