/*
 * Replaces the device's resource database with a fresh copy from the server in three steps. It
 * downloads to ResourceDB.DB_NAME plus .part, checks that the download is a SQLite file containing
 * the resources table, then renames it over the old file and resets ResourceDB's instance. The
 * fields are fixed at construction and serve only to build the request URL and the target path.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches the resources of this app and device from the server as a whole SQLite file with the
 * table resources (see ResourceDB) and installs it as res.db in the data dir. The old res.db is
 * kept when the download fails or the file has no resources table.
 */
public class ResSyncDB {

	private Context context;
	private String dataDir;
	private String baseUrl;
	private String customerKey;
	private String creatorId;
	private String partnerId;
	private boolean isTabletMode;

	public ResSyncDB(Context context, String dataDir, String baseUrl, String customerKey, String creatorId,
			String partnerId, boolean isTabletMode) {
		this.context = context;
		this.dataDir = dataDir;
		this.baseUrl = baseUrl;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.partnerId = partnerId;
		this.isTabletMode = isTabletMode;
	}

	public boolean syncResources(SyncStatus status, String profileString) {
		// status is used without a null check here, so callers must pass one.
		status.setText(context.getString(R.string.updating));
		String url = baseUrl + "syncdb/profile?key=" + customerKey + "&type=resources&pr=" + creatorId
				+ "&p=" + partnerId + "&tab=" + (isTabletMode ? 1 : 0);
		url = url.replaceAll(" ", "%20");
		// Creates the data dir on first run so that the FileOutputStream for the part file can be
		// opened.
		new File(dataDir).mkdirs();
		File partFile = new File(dataDir + ResourceDB.DB_NAME + ".part");
		boolean ok = false;
		try {
			FileOutputStream out = new FileOutputStream(partFile);
			ok = PalmHelper.readBinaryUrlToFile(out, url, null, -1, false);
			out.close();
		} catch (IOException ioe) {
			Log.e("jjj", "ResSyncDB.syncResources: " + ioe);
			ok = false;
		}
		// The table check runs only after a successful download, so a reply that is not a
		// resources database never replaces the installed one.
		ok = ok && hasResourcesTable(partFile);
		if (ok) {
			ok = partFile.renameTo(new File(dataDir + ResourceDB.DB_NAME));
			// resetInstance runs after the rename attempt whether or not renameTo succeeded.
			ResourceDB.resetInstance();
		}
		partFile.delete();
		// Progress is set to complete on failure as well as on success.
		status.setProg(100, 100);
		return ok;
	}

	private static boolean hasResourcesTable(File file) {
		boolean has = false;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { ResourceDB.DB_TABLE_NAME });
			// An empty download opens as an empty database and counts 0 tables, so it fails here.
			// A file that is not SQLite fails too, by throwing SQLiteException instead.
			has = c.moveToFirst() && c.getInt(0) > 0;
			c.close();
			db.close();
		} catch (SQLiteException se) {
			Log.e("jjj", "ResSyncDB: downloaded file is not a resources db: " + se);
		}
		return has;
	}
}
