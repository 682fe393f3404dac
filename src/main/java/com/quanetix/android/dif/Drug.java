/*
 * Holds one drug the user has chosen: its display name and the drug codes it stands for, each
 * mapped to a generic name and added through addDrug. toString passes the name through
 * DIFActivity.drugReplaces, so lists show the rewritten name.
 */
package com.quanetix.android.dif;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A drug as the user picks it: a name (generic or brand) and the drug codes it stands for, each
 * with its generic name (a combination product holds several).
 */
public class Drug {

	private String name;
	/**
	 * Keeps codes in the order they were added. Adding a code a second time replaces its generic
	 * name without moving it.
	 */
	private LinkedHashMap<Integer, String> drugs = new LinkedHashMap<Integer, String>();

	public Drug(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** @return drug code to generic name */
	public Map<Integer, String> getDrugs() {
		return drugs;
	}

	public void addDrug(int code, String generic) {
		drugs.put(code, generic);
	}

	/** The name as lists show it. */
	@Override
	public String toString() {
		return DIFActivity.drugReplaces(name);
	}
}
