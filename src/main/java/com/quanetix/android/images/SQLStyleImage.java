package com.quanetix.android.images;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class that extends <b>ContentImage</b> to support an image that is referenced in an
 * alternative SQLite database.
 *
 */
public class SQLStyleImage extends ContentImage {
public SQLStyleImage(Context cntx, String catid, String imgname) {
	// A non-numeric catid throws NumberFormatException here, before any database or file work
	// starts.
	int catno = Integer.parseInt(catid);
	String extDir = UBActivity.getDataDir(cntx);
	CategoriesDB catsdb = CategoriesDB.getCategoriesDB(cntx);
	SQLiteRec sqlrec = catsdb.getSQLiteRec(catno);
	if (sqlrec != null) {
	SQLiteDatabase sqldb = null;
	Cursor cursor = null;
	try {
//	Check to see if cached copy of image already exists; if so, just return
		fileName = catid+"-"+imgname;
		File dir = new File(UBActivity.getDataTempDir(cntx));
		imageFile = new File(dir, "images/"+fileName);
		fileUri = Uri.fromFile(imageFile);
		if (imageFile.exists())
			return;
//	Open SQLite database containing images read-only
		sqldb = SQLiteDatabase.openDatabase(
				extDir+sqlrec.getDBName(), null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if (sqldb == null)
			return;
//	Get image data; images larger than 1 mb are retrieved in 1 mb chunks
		byte[] data = null;
		String query = "name=?";
		String[] queryArgs = new String[] {imgname};
		cursor = sqldb.query("dt", new String[] {"length(data)"}, query, queryArgs, null, null, null);
		cursor.moveToFirst();
		// With no matching row datasize is 0, which takes the small-image path and leaves data
		// null, so no file is written.
		int datasize = (cursor.getCount() > 0 ? cursor.getInt(0) : 0);
		cursor.close();
		// Blobs over 1,000,000 bytes are read in slices so that no single row returned by the
		// cursor has to hold the whole image.
		if (datasize > 1000000) {
			data = new byte[datasize];
			int count = 0;
			// SQLite substr is 1-based, so chunk starts at 1 and advances by the bytes actually
			// returned; e.g. 2,500,000 bytes gives reads at 1, 1000001 and 2000001, the last
			// without a length.
			for (int chunk = 1; chunk <= datasize; ) {
				String column;
				if ((chunk + 1000000) > datasize)
					column = "substr(data, "+chunk+")";
				else
					column = "substr(data, "+chunk+", 1000000)";
				cursor = sqldb.query("dt", new String[] {column}, query, queryArgs, null, null, null);
				cursor.moveToFirst();
				byte[] chunkcnt = cursor.getBlob(0);
				cursor.close();
				System.arraycopy(chunkcnt, 0, data, count, chunkcnt.length);
				count += chunkcnt.length;
				chunk += chunkcnt.length;
			}
		} else {
			cursor = sqldb.query("dt", new String[] {"*"}, query, queryArgs, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
		}
//	Save off image data as new file so can be accessed when needed; mark as "no media"
		if (data != null) {
			dir = new File(dir, "images/");
			dir.mkdirs();
			(new File(dir, ".nomedia")).createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(data);
			fos.flush();
			fos.close();
		}
	} catch (SQLiteException sqle) {
		sqle.printStackTrace();
	} catch (FileNotFoundException fnfe) {
		fnfe.printStackTrace();
	} catch (IOException ioe) {
		ioe.printStackTrace();
	} catch (IllegalStateException ise) {
		ise.printStackTrace();
	} finally {
		if (cursor != null)				// close open cursor
			cursor.close();
		if (sqldb != null)				// close open alternative database
			sqldb.close();
	}}
}
/**
 * Writes the given image bytes straight to the cache file, replacing any earlier copy; with null
 * data only the file name and URI are set.
 */
public SQLStyleImage(Context cntx, String catid, String imgname, byte[] data) {
	fileName = catid+"-"+imgname;
//	Save off image data as new file so can be accessed when needed; mark as "no media"
	File dir = new File(UBActivity.getDataTempDir(cntx));
	File file = new File(dir, "images/"+fileName);
	fileUri = Uri.fromFile(file);
	if (data != null) {
		FileOutputStream fos = null;
		dir = new File(dir, "images/");
		dir.mkdirs();
		try {
			(new File(dir, ".nomedia")).createNewFile();
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
	}}}}
}
}
