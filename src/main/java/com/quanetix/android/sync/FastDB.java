/*
 * Downloads a whole database file from the syncdb service into a temporary .part file next to its
 * destination. The .part file is renamed into place only when the download reports success, so a
 * failed or partial transfer leaves the existing file as it was. The single method keeps no state
 * between calls.
 */
package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a whole legacy database file in one request, instead of record by record.
 */
public class FastDB {

	/**
	 * Fetches the database of the given prefix and base name from the server's syncdb service into
	 * dataDir + dbName + "_" + bookDirName,
	 * replacing that file only when the download succeeds.
	 *
	 * @param status for the message when showMessage is set; may be null
	 * @return true if the file was downloaded
	 */
	public boolean updateWholeDB(SyncStatus status, String dataDir, String serverURL, String bookDirName,
			String dbName, String baseName, String prefix, String password, String message, boolean showMessage) {
		if (status != null && showMessage)
			status.setText(message);
		String url = serverURL + "syncdb/profile?key=" + password + "&type=" + prefix + "&id=" + baseName;
		// Only spaces are escaped; every other query value goes into the URL exactly as given.
		url = url.replaceAll(" ", "%20");
		File dbFile = new File(dataDir + dbName + "_" + bookDirName);
		File partFile = new File(dbFile.getPath() + ".part");
		boolean ok = false;
		try {
			FileOutputStream out = new FileOutputStream(partFile);
			ok = PalmHelper.readBinaryUrlToFile(out, url, null, -1, false);
			out.close();
		} catch (IOException ioe) {
			Log.e("ub", "FastDB.updateWholeDB: " + ioe);
			ok = false;
		}
		// renameTo replaces the old file in one step. The delete below only matters when the
		// download or the rename failed, because a renamed part file no longer exists.
		if (ok)
			ok = partFile.renameTo(dbFile);
		partFile.delete();
		return ok;
	}
}
