/*
 * Opens a legacy category's code index file once, at construction. Record codes are resolved to
 * file positions by a linear scan of its records.
 */
package com.quanetix.android.category;

import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.PalmHelper;

/**
 * The code index of a legacy (file-based) category: a {@link DatabaseFile} whose records each
 * hold a record code and the position of that record in the category's file, 4 bytes each.
 */
public class CodeIndex {

	private DatabaseFile dbf;

	public CodeIndex(String db, String basePath, String creatorId, String packageName) {
		dbf = new DatabaseFile(basePath, creatorId);
		dbf.open(db, creatorId, false, true);
	}

	/**
	 * @return the position of the record with the given id in the category's file, or -1
	 */
	public int getPosition(int recordId) {
		// The scan reads the first eight bytes of every record and returns the first match. Its
		// cost grows with the record count, and each record must hold at least eight bytes.
		for (int i = 0, n = dbf.getNumberOfRecords(); i < n; i++) {
			byte[] b = dbf.get(i).getRecordBytes();
			if (PalmHelper.getInt(b[0], b[1], b[2], b[3]) == recordId) {
				return PalmHelper.getInt(b[4], b[5], b[6], b[7]);
			}
		}
		return -1;
	}
}
