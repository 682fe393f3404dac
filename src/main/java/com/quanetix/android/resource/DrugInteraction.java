/*
 * Holds one interaction found between two named drugs, with its code and significance level.
 */
package com.quanetix.android.resource;

/**
 * Container class for drug interaction info
 */
public class DrugInteraction {

	String drugAName = "";
	String drugBName = "";
	int code = 0;
	/**
	 * Stays 5 under the no-argument constructor; getSignif feeds the ascending sort in
	 * InteractionFile, so lower values come first.
	 */
	int signifLevel = 5;
	
	public DrugInteraction() {
		
	}
	public DrugInteraction(String drugAName,String drugBName,int code,int signifLevel) {
		this.drugAName = drugAName;
		this.drugBName = drugBName;
		this.code = code;
		this.signifLevel = signifLevel;
	}
	
	public String getDrugAName() {
		return drugAName;
	}
	public String getDrugBName() {
		return drugBName;
	}
	public int getCode() { return code; }
	public int getSignif() { return signifLevel; }
	
}
