/*
 * Gathers under one effect id every chosen drug that has the effect. The constructor records the
 * first drug, addDrug adds the others keyed by drug code, and setIsSingleEffect marks which of the
 * two texts applies. Null texts are stored as empty strings.
 */
package com.quanetix.android.dif;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An effect that one or more of the chosen drugs have: the text for several drugs sharing it
 * (additive), the text for a single drug, and the drugs (code to generic name).
 */
public class EffectItem {

	private int id;
	private String singleEffect;
	private String effect;
	private boolean isSingleEffect = false;
	/**
	 * Insertion-ordered. Adding the same code again replaces its name in place, so each drug code
	 * is listed once.
	 */
	private LinkedHashMap<Integer, String> drugs = new LinkedHashMap<Integer, String>();

	public EffectItem(int id, String singleEffect, String effect, Integer drugCode, String drugName) {
		this.id = id;
		this.singleEffect = singleEffect == null ? "" : singleEffect;
		this.effect = effect == null ? "" : effect;
		drugs.put(drugCode, drugName);
	}

	public int getId() {
		return id;
	}

	public void addDrug(Integer drugCode, String drugName) {
		drugs.put(drugCode, drugName);
	}

	public Map<Integer, String> getDrugs() {
		return drugs;
	}

	public boolean getIsSingleEffect() {
		return isSingleEffect;
	}

	public void setIsSingleEffect(boolean isSingleEffect) {
		this.isSingleEffect = isSingleEffect;
	}

	public String getSingleEffect() {
		return singleEffect;
	}

	public String getEffect() {
		return effect;
	}
}
