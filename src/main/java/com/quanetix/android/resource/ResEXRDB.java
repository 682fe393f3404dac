package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.FastDB;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Class to manage the image resource database (e.g. illustrations, etc.)
 */
public class ResEXRDB {

	/**
	 * Keyed by record id and never cleared, so each loaded blob stays in memory for the life of
	 * this object.
	 */
	private HashMap<Integer,ResourceRec> cache = new HashMap<Integer,ResourceRec>();
	private String dbName;

	public ResEXRDB(String dbName) {
		this.dbName = dbName;
	}

	public void deleteDBFile(String dataDirBase, String bookDirName) {
		DatabaseFile.deleteDB(dataDirBase,bookDirName,dbName,true);
	}

	public boolean checkDBFileOK(String dataDirBase,String bookDirName) {
		return DatabaseFile.checkDatabaseFile(dataDirBase,dbName + "_" + bookDirName);
	}


	/**
	 * Download this resource database from the server
	 * @param context activity context we're in
	 * @param status for status updates and error reports
	 * @param serverURL of server to download from
	 * @param bookDirName bookname within base data directory
	 * @param passwrd for downloading from the server
	 * @return true if download successful, false if not (see status for further message)
	 */
	public boolean download(Context context, SyncStatus status, String serverURL, String bookDirName, String passwrd) {
		FastDB fastDB = new FastDB();
		// we have to manually parse the dbName into two parts
		int x = dbName.indexOf('_');
		boolean ok = false;
		if (x > 0) {
			// For a dbName "A_B", base is "A" and prefix is "B"; only the first underscore splits,
			// and a leading underscore (index 0) is rejected.
			String prefix = dbName.substring(x + 1,dbName.length());
			String base = dbName.substring(0,x);
			ok = fastDB.updateWholeDB(status,UBActivity.getDataDir(context),serverURL,bookDirName,dbName,base,prefix,passwrd,context.getString(R.string.downloading_image_db),true);
		}
		else {
			// should never occur!
			status.reportError(dbName + " incorrect should have _",true);
		}
		
		return ok;
	}

	public Vector<ResourceRec> getResRecs(Context context, String bookDirName) {

		Vector<ResourceRec> ret = new Vector<ResourceRec>();

		String packageName = context.getPackageName();
		String dataDirBase = UBActivity.getDataDir(context);

		String bookDB = dbName + "_" + bookDirName;

		// The database file name is dbName joined to the book directory name with an underscore,
		// matching checkDBFileOK.
		DatabaseFile dbFile = new DatabaseFile(bookDB,dataDirBase,bookDirName,false,255,packageName);

		if (dbFile.isOK()) {

			int recs = dbFile.getNumberOfRecords();

			boolean ok = true;

			// The first failing record stops the loop, so the records read so far are returned.
			for (int i = 0; i < recs && ok; i++) {
				DatabaseRec dbRec = dbFile.get(i);
				try {
					ResourceRec rec = new ResourceRec(dbRec.getRecordBytes(),dbRec.getSize(),dbRec.getOffset(),dbRec.getPosInFile(),false,dbName); // false = don't read in blob yet
					ret.add(rec);
				}
				catch (NullPointerException e) {
					Log.e("ub","getResRecs null pointer: " + e.toString());
					ok = false;
				}
				catch (NoSuchElementException e) {
					Log.e("ub","getResRecs: " + e.toString());
					ok = false;
				}
				catch (Exception e) {
					Log.e("ub","getResRecs: " + e.toString());
					ok = false;
				}
			}

		}
		else {
			// A file that fails the check is deleted, and an empty vector is returned.
			deleteDBFile(UBActivity.getDataDir(context),bookDirName);
		}

		return ret;
	}

	/**
	 * Gets the blob from the correct resource db
	 * @param rec The resource record that needs the blob
	 * @param field The field on the rec record to set with the data
	 * @param bookDirName The book name
	 * @return always true
	 */
	public boolean getBlob(Context context, ResourceRec rec, String field, String bookDirName) {

		int recID = rec.getIDasInt();

		// A cache hit copies the stored record's blob without reading the file again.
		if (cache.containsKey(recID)) {
			ResourceRec cacheRec = cache.get(recID);
			rec.setBlob(context,cacheRec.getBlob(),field);
		}
		else {

			String dataDirBase = UBActivity.getDataDir(context);

			int size = rec.getBlobSize();

			// The blob is read directly from the file at the record's position; size comes from
			// the record and is not checked against the file length.
			byte[] blobBytes = new byte[size];

			DatabaseFile.readFromFile(dataDirBase,bookDirName,dbName,rec.getFilePos(),blobBytes,size);

			rec.setBlob(context,blobBytes,field);

			// The caller's record is the one cached, so later hits share its blob.
			cache.put(recID,rec);
		}

		return true;

	}

}
