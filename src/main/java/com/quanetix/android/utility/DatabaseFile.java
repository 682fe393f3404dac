/*
 * Loads a whole record database into memory on open; edits then act on the in-memory list.
 * writeToFile lays that list out again as header, entry table and data, and overwrites the file.
 * open reads the record count, then each entry's offset and 3-byte code, and sizes each record
 * from the next entry's offset. writeToFile recomputes offsets from record lengths, so offsets
 * read earlier do not hold after a rewrite. The static helpers check, read from or delete files
 * without loading them.
 */
package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A Palm-style record database file, the format of legacy (non-SQL) categories, their journals
 * and external resource files: a 78-byte header (name, attributes, version, dates, type and
 * creator at bytes 60 and 64, record count at byte 76), one 8-byte entry per record (data offset,
 * attributes, 3-byte unique id), then the records' data. Numbers are big-endian. A file is named
 * by its database name and sits in the data directory.
 */
public class DatabaseFile {
	private static final int HEADER_SIZE = 78;
	private static final int ENTRY_SIZE = 8;

	private String dir;
	private String creator;
	/**
	 * Null until open is called; writeToFile returns false while it is.
	 */
	private String dbName = null;
	private boolean sorted = false;
	private boolean readOnly = false;
	// bytes read of each record, 0 for whole records
	private int readLimit = 0;
	/**
	 * True after a complete open or a successful write. It is false for a missing file, after a
	 * failed read and after deleteDatabase.
	 */
	private boolean ok = false;
	/**
	 * All records of the open file, in file order, or in sort order after a sorted write. open
	 * clears and refills the list.
	 */
	private Vector<DatabaseRec> recs = new Vector<DatabaseRec>();

	public DatabaseFile(String dir, String creator) {
		this.dir = dir;
		this.creator = creator;
	}

	/**
	 * Opens (or starts) the database dbName in dir; readLimit above 0 reads only that many bytes
	 * of each record.
	 */
	public DatabaseFile(String dbName, String dir, String creator, boolean sorted, int readLimit, String packageName) {
		this(dir, creator);
		this.readLimit = readLimit;
		// Opens with readOnly false, so this instance can write the file back.
		open(dbName, creator, sorted, false);
	}

	public void open(String dbName, String creator, boolean sorted, boolean readOnly) {
		this.dbName = dbName;
		this.creator = creator;
		this.sorted = sorted;
		this.readOnly = readOnly;
		recs.clear();
		ok = false;
		RandomAccessFile f = null;
		try {
			File file = new File(dir + dbName);
			// A missing file is not an error: the list stays empty and isOK is false. Records
			// added afterwards create the file on writeToFile.
			if (!file.exists())
				return;
			f = new RandomAccessFile(file, "r");
			byte[] header = new byte[HEADER_SIZE];
			f.readFully(header);
			// Bytes 76 and 77 hold the record count, high byte first, as writeToFile stores it.
			int n = PalmHelper.getShort(header[76], header[77]);
			byte[] entries = new byte[n * ENTRY_SIZE];
			f.readFully(entries);
			long length = f.length();
			for (int i = 0; i < n; i++) {
				// The first four bytes of each 8-byte entry are the record's data offset.
				int offset = PalmHelper.syncHHToHostDWord(entries, i * ENTRY_SIZE);
				// a record runs to the next record's data, the last one to the end of the file
				int end = i + 1 < n ? PalmHelper.syncHHToHostDWord(entries, (i + 1) * ENTRY_SIZE) : (int) length;
				// Example: two entries with offsets 94 and 104 in a 124-byte file give sizes 10
				// and 20.
				int size = end - offset;
				// With readLimit 16, a 100-byte record reads only its first 16 bytes, while its
				// DatabaseRec still reports size 100.
				byte[] data = new byte[readLimit > 0 ? Math.min(size, readLimit) : size];
				f.seek(offset);
				f.readFully(data);
				DatabaseRec rec = new DatabaseRec(data, size, offset, i);
				// Entry bytes 5 to 7 form the 24-bit unique id, padded with a zero high byte; byte
				// 4, the attributes, is skipped.
				rec.setCode(PalmHelper.getInt((byte) 0, entries[i * ENTRY_SIZE + 5], entries[i * ENTRY_SIZE + 6], entries[i * ENTRY_SIZE + 7]));
				recs.add(rec);
			}
			ok = true;
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.open " + dbName + ": " + e);
			// Any read failure discards all records read so far. This includes a count larger than
			// the file holds, which makes readFully throw EOFException.
			recs.clear();
		} finally {
			if (f != null) {
				try { f.close(); } catch (IOException e) { }
			}
		}
	}

	public boolean isOK() { return ok; }

	public int getNumberOfRecords() { return recs.size(); }

	public DatabaseRec get(int i) { return recs.get(i); }

	/** @return the i-th record, or null when there is none */
	public DatabaseRec readNthItem(int i) {
		// Unlike get, an out-of-range index gives null instead of an exception.
		return (i >= 0 && i < recs.size()) ? recs.get(i) : null;
	}

	public void add(DatabaseRec rec) { recs.add(rec); }

	public void removeAll() { recs.clear(); }

	/** Writes every record to the file, replacing it; a sorted file in sort-string order. */
	public boolean writeToFile() {
		// An instance that is read-only, or was never opened, never writes.
		if (readOnly || dbName == null)
			return false;
		if (sorted) {
			// Collections.sort is stable, so records with equal sort strings keep their order.
			// Records left with the default empty string come before all others.
			Collections.sort(recs, new Comparator<DatabaseRec>() {
				public int compare(DatabaseRec a, DatabaseRec b) { return a.getSortString().compareTo(b.getSortString()); }
			});
		}
		int n = recs.size();
		byte[] header = new byte[HEADER_SIZE + n * ENTRY_SIZE];
		PalmHelper.putString(dbName.substring(0, Math.min(31, dbName.length())), header, 0);
		// The type field at 60 is always DATA.
		PalmHelper.putString("DATA", header, 60, (byte) 0);
		String c = creator == null ? "" : creator;
		// The creator fills at most four bytes at 64; a null creator writes an empty string there.
		PalmHelper.putString(c.substring(0, Math.min(4, c.length())), header, 64, (byte) 0);
		// The count is stored in two bytes, high byte first, matching what open reads, so only
		// counts up to 65535 fit.
		header[76] = (byte) (n >> 8);
		header[77] = (byte) n;
		// Data begins right after the entry table. With two records of 10 and 20 bytes, the header
		// is 78 + 16 = 94 bytes, so the offsets are 94 and 104.
		int offset = header.length;
		for (int i = 0; i < n; i++) {
			DatabaseRec rec = recs.get(i);
			PalmHelper.syncHostToHHDWord(header, HEADER_SIZE + i * ENTRY_SIZE, offset);
			// attributes byte 0, then the code as the 3-byte unique id
			PalmHelper.syncHostToHHDWord(header, HEADER_SIZE + i * ENTRY_SIZE + 4, rec.getCode() & 0xffffff);
			// Offsets come from the bytes each record holds now, not from its stored size or
			// offset.
			offset += rec.getRecordBytes().length;
		}
		FileOutputStream fos = null;
		try {
			// FileOutputStream truncates the existing file, so the new content replaces it
			// completely.
			fos = new FileOutputStream(dir + dbName);
			fos.write(header);
			for (DatabaseRec rec : recs)
				fos.write(rec.getRecordBytes());
			ok = true;
			return true;
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.writeToFile " + dbName + ": " + e);
			return false;
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) { }
			}
		}
	}

	public void deleteDatabase() {
		// Deletes the file of the current dbName and empties the list; the instance can then be
		// reopened with open.
		new File(dir + dbName).delete();
		recs.clear();
		ok = false;
	}

	public static void deleteDB(String dir, String creator, String dbName) {
		// The creator argument lands in the book parameter, which is ignored when withBook is
		// false.
		deleteDB(dir, creator, dbName, false);
	}

	/** @param withBook the file is named dbName + "_" + book, as external resource files are */
	public static void deleteDB(String dir, String book, String dbName, boolean withBook) {
		new File(dir + dbName + (withBook ? "_" + book : "")).delete();
	}

	/** @return true when the file exists and holds the header and record list it announces */
	public static boolean checkDatabaseFile(String dir, String dbName) {
		File file = new File(dir + dbName);
		// Rejects a file too short for the 78-byte header before reading the count.
		if (!file.exists() || file.length() < HEADER_SIZE)
			return false;
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(file, "r");
			f.seek(76);
			int n = f.readUnsignedShort();
			// Example: a count of 3 needs at least 78 + 3 * 8 = 102 bytes. The record data itself
			// is not checked.
			return f.length() >= HEADER_SIZE + n * ENTRY_SIZE;
		} catch (IOException e) {
			return false;
		} finally {
			if (f != null) {
				try { f.close(); } catch (IOException e) { }
			}
		}
	}

	/** Reads size bytes at pos of the file dbName + "_" + book into buf. */
	public static boolean readFromFile(String dir, String book, String dbName, int pos, byte[] buf, int size) {
		RandomAccessFile f = null;
		try {
			// Always opens the book-suffixed name.
			f = new RandomAccessFile(dir + dbName + "_" + book, "r");
			f.seek(pos);
			// If fewer than size bytes remain at pos, readFully throws EOFException. The method
			// then returns false, and buf may be partly filled.
			f.readFully(buf, 0, size);
			return true;
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.readFromFile " + dbName + ": " + e);
			return false;
		} finally {
			if (f != null) {
				try { f.close(); } catch (IOException e) { }
			}
		}
	}
}
