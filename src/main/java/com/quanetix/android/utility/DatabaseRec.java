/*
 * Holds what DatabaseFile keeps for each record. open fills in the data, full size, data offset
 * and list position, while callers set the sort string and code before a write. Only the data and
 * the code are written back; size, offset and position describe the file as last read.
 */
package com.quanetix.android.utility;

/**
 * One record of a {@link DatabaseFile}: its bytes (or the first bytes of it, when the file was
 * opened with a read limit), its full size and where its data sits in the file.
 */
public class DatabaseRec {
	private byte[] data;
	private int size;
	private int offset;
	private int posInFile;
	private String sortString = "";
	private int code = 0;

	public DatabaseRec(byte[] data) {
		// A new record gets its own length as size, offset 0 and position -1 until it is read back
		// from a file.
		this(data, data.length, 0, -1);
	}

	DatabaseRec(byte[] data, int size, int offset, int posInFile) {
		this.data = data;
		this.size = size;
		this.offset = offset;
		this.posInFile = posInFile;
	}

	public byte[] getRecordBytes() { return data; }

	/** Size of the whole record in the file, which may exceed the bytes read. */
	public int getSize() { return size; }

	/** Byte offset of the record's data in the file. */
	public int getOffset() { return offset; }

	/** Position of the record in the file's record list; -1 for a record not read from a file. */
	public int getPosInFile() { return posInFile; }

	/** Records of a sorted file are written in the order of their sort strings. */
	public void setSortString(String sortString) { this.sortString = sortString; }

	String getSortString() { return sortString; }

	/** The code is stored as the record's unique id. */
	public void setCode(int code) { this.code = code; }

	/**
	 * DatabaseFile writes only the low 24 bits of this value.
	 */
	int getCode() { return code; }
}
