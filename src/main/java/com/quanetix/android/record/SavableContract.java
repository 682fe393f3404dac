/*
 * Holds the two enums that classify savables: one whose constant names are stored and whose
 * display strings label list sections, and one of key prefixes for the server.
 */
package com.quanetix.android.record;

/**
 * The kinds of savables. SavableType's name() is stored in the "type" column of a RecordDB, and
 * its display string heads the kind's section in the favorites list.
 */
public class SavableContract {

	public enum SavableType {
		record("RECORDS"),
		citation("ARTICLES"),
		search("SEARCHES");

		/**
		 * The section heading only; the constant's name(), not this string, is what goes into the
		 * database.
		 */
		private final String displayString;

		SavableType(String displayString) {
			this.displayString = displayString;
		}

		public String getDisplayString() {
			return displayString;
		}
	}

	/**
	 * The type code that starts a savable's key for the server: FTD a record, MLU a citation, MLS a
	 * Classic search and MLC a Clinical search.
	 */
	public enum SavableTypeCode {
		FTD, MLU, MLS, MLC
	}
}
