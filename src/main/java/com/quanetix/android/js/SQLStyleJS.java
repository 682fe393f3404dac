/*
 * Clears the js folder in the app's temporary data directory, deleting its files first because
 * File.delete does not remove a non-empty directory; a missing folder gives null from listFiles
 * and is skipped.
 */
package com.quanetix.android.js;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * Scripts of the content, copied to "js/" of the temporary data directory.
 */
public class SQLStyleJS {

	/** Deletes the copied scripts. */
	public static void deleteJSDir(Context context) {
		File dir = new File(UBActivity.getDataTempDir(context), "js");
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}
}
