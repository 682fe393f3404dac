/*
 * Persists the time of the last notes sync as one decimal number in the file lastnotessync in the
 * data dir. An instance just wraps that path, and every get or set opens, reads or rewrites, and
 * closes the file.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Time in milliseconds of the last successful notes sync, kept in a small file in the data
 * dir, so a new customer key (which wipes the data dir) starts again from an initial sync.
 */
public class LastNotesSyncTime {

	private static final String FILE_NAME = "lastnotessync";
	private File file;

	private LastNotesSyncTime(Context context) {
		file = new File(UBActivity.getDataDir(context) + FILE_NAME);
	}

	public static LastNotesSyncTime getLastNotesSyncTime(Context context) {
		return new LastNotesSyncTime(context);
	}

	/** 0 means no sync has succeeded yet. */
	public long getLastSync() {
		long lastSync = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// Returns 0 when the file is absent, empty (readLine returns null and trim throws) or
			// not a number.
			lastSync = Long.parseLong(reader.readLine().trim());
		} catch (IOException | NumberFormatException | NullPointerException e) {
		}
		return lastSync;
	}

	public void setLastSync(long lastSync) {
		try (FileWriter writer = new FileWriter(file)) {
			// The file is overwritten, not appended to. On an I/O error the old value may remain,
			// and the error is only logged.
			writer.write(Long.toString(lastSync));
		} catch (IOException e) {
			Log.e("ub", "LastNotesSyncTime.setLastSync: " + e);
		}
	}
}
