/*
 * Models one row of the interactions list, either a header or an interaction, built by one of
 * three constructors that match the row kind. A severity header gets its localized label from the
 * Activity's resources through getSeverityLabel. Data rows store names, generic names and classes
 * passed through nn, so no field is ever null. compareTo orders rows by the names shown, taking
 * the generic name over the chosen name, so callers can sort interaction rows alphabetically.
 */
package com.quanetix.android.dif;

import android.app.Activity;

import com.quanetix.android.R;

/**
 * A row of the interactions list: an interaction of two drugs with its severity (X, 1, 2, 3, or N
 * for a drug without interactions) and the code of its monograph, or a header. Every String
 * getter gives "" rather than null.
 */
public class DrugInteractionItem implements Comparable<DrugInteractionItem> {

	/**
	 * The header constructor makes SIG_HEADER_ITEM and NAME_HEADER_ITEM rows from the type it is
	 * given. The four-argument constructor also takes its kind from the caller.
	 */
	public enum Type {SIG_HEADER_ITEM, NAME_HEADER_ITEM, NAME_DIF_ITEM, DIF_ITEM}

	/**
	 * This is the default kind. The eight-argument constructor never sets the type, so its rows
	 * stay DIF_ITEM unless setType changes them.
	 */
	private Type type = Type.DIF_ITEM;
	private String severity = "";
	private String severityText = "";
	private String drugNameA = "";
	private String drugNameB = "";
	private String drugaGeneric = "";
	private String drugbGeneric = "";
	private String drugAClass = "";
	private String drugBClass = "";
	/**
	 * Stays 0 for headers, because the header constructor never sets it.
	 */
	private int code = 0;

	/**
	 * Header: for SIG_HEADER_ITEM s is the severity and the text its label; for NAME_HEADER_ITEM
	 * s is the text.
	 */
	public DrugInteractionItem(String s, Activity activity, Type type) {
		this.type = type;
		// For a severity header, s such as "2" selects R.string.dif_severity_2, and that string
		// becomes the label. Any value other than X, 1, 2 or 3 falls to the none label.
		if (type == Type.SIG_HEADER_ITEM) {
			severity = s;
			severityText = activity.getString(getSeverityLabel(s));
		} else {
			// For a name header the text itself is the label, and severity stays empty.
			severityText = nn(s);
		}
	}

	/**
	 * Row under a name header: the partner drug in the drug B slot.
	 */
	public DrugInteractionItem(String drugBGeneric, int code, Type type, String severity) {
		this.drugbGeneric = nn(drugBGeneric);
		this.code = code;
		this.type = type;
		this.severity = nn(severity);
	}

	/**
	 * Interaction of drug A and drug B (names as chosen, generic names, classes).
	 */
	public DrugInteractionItem(String drugNameA, String drugNameB, String drugaGeneric, String drugbGeneric,
			String drugAClass, String drugBClass, String severity, int code) {
		this.drugNameA = nn(drugNameA);
		this.drugNameB = nn(drugNameB);
		this.drugaGeneric = nn(drugaGeneric);
		this.drugbGeneric = nn(drugbGeneric);
		this.drugAClass = nn(drugAClass);
		this.drugBClass = nn(drugBClass);
		this.severity = nn(severity);
		this.code = code;
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Returns a resource id, not text; the caller resolves it through Activity.getString.
	 */
	private static int getSeverityLabel(String severity) {
		switch (severity) {
		case "X":
			return R.string.dif_severity_x;
		case "1":
			return R.string.dif_severity_1;
		case "2":
			return R.string.dif_severity_2;
		case "3":
			return R.string.dif_severity_3;
		default:
			return R.string.dif_severity_none;
		}
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getSeverity() {
		return severity;
	}

	public String getSeverityText() {
		return severityText;
	}

	public String getDrugNameA() {
		return drugNameA;
	}

	public String getDrugNameB() {
		return drugNameB;
	}

	public String getDrugaGeneric() {
		return drugaGeneric;
	}

	public String getDrugbGeneric() {
		return drugbGeneric;
	}

	public String getDrugAClass() {
		return drugAClass;
	}

	public String getDrugBClass() {
		return drugBClass;
	}

	public void setDrugBClass(String drugBClass) {
		this.drugBClass = nn(drugBClass);
	}

	/** @return the record code of the monograph; 0 for headers and drugs without interactions */
	public int getCode() {
		return code;
	}

	/**
	 * Takes the generic name, or the name as chosen when the generic name is empty. For example,
	 * with generic "" and chosen name "abc" the row sorts as "abc".
	 */
	private String shownA() {
		return drugaGeneric.equals("") ? drugNameA : drugaGeneric;
	}

	private String shownB() {
		return drugbGeneric.equals("") ? drugNameB : drugbGeneric;
	}

	/** Alphabetical by the drug names shown, drug A first. */
	@Override
	public int compareTo(DrugInteractionItem other) {
		// Case-insensitive, so "aspirin" and "Aspirin" tie on drug A and the drug B names decide.
		// The result is 0 only when both names tie.
		int d = shownA().compareToIgnoreCase(other.shownA());
		return d != 0 ? d : shownB().compareToIgnoreCase(other.shownB());
	}
}
