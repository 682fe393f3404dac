package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;

import java.util.StringTokenizer;

/**
 * A resource record is a "|" delimited text header of rid, type, version and extra followed by a
 * binary blob; filepos points at the blob, posinfile at the header.
 */
public class ResourceRec
{	private String rid;	
	private String type;
	private String version;
	private String extra = "";
	private int blobSize;// does not include the header 
	private byte[] blob = null;
	private int filepos;		// position of the blob data
	private int posinfile;	// this is the start of the record along with the header
	private boolean cached = false;
	
	private String dbname;
	
	public ResourceRec() {
		
	}
	
	/**
	 * Only rid, type and version are read, so extra stays "" and no blob or positions are set;
	 * fewer than three tokens throws NoSuchElementException.
	 */
	public ResourceRec(String str) {
		StringTokenizer st = new StringTokenizer(str,"|");
		rid = st.nextToken();
		type = st.nextToken();
		version = st.nextToken();
	}
	
	public ResourceRec(String rid, String type, String version, String extra, String dbName, int filePos, int blobSize)
	{	this.rid = rid;
		this.type = type;
		this.version = version;	
		this.extra = extra;
		dbname = dbName;
		filepos = filePos;
		this.blobSize = blobSize;
	}
	
	/**
	 * Copies the blob into a new array, so changing one record's blob does not touch the other.
	 */
	public ResourceRec(ResourceRec rec)
	{	blobSize = rec.getBlobSize();

		if (rec.getBlob() != null) {
			blob = new byte[blobSize];
			System.arraycopy(rec.getBlob(), 0, blob, 0, blobSize);
		}
		else blob = null;
		rid = rec.getRID();
		// This reads back the value just set from rec, so it leaves blobSize unchanged.
		blobSize = getBlobSize();
		type = rec.getType();
		version = rec.getVer();
		extra = rec.getExtra();
		
		filepos = rec.getFilePos();
		posinfile = rec.getPosInFile();
		dbname = rec.getDBName();
	}
	
	/**
	 * The header is read from at most the first 255 bytes of record and all four fields must be
	 * present.
	 */
	public ResourceRec(byte[] record)
	{	String str = PalmHelper.getString(record, 0, 255);
		StringTokenizer st = new StringTokenizer(str,"|");
		rid = st.nextToken();
		type = st.nextToken();
		version = st.nextToken();
		extra = st.nextToken();
	}
	
	// Parses the | delimited header at the start of buf; the blob follows the header
	// and is copied only when getBlob is set.
	public ResourceRec(byte[] buf, int rec_size, int posInData, int posInFile, boolean getBlob, String dbName)
	{	
		dbname = dbName;
		cached = false;
		posinfile = posInFile;
		filepos = posInData;

		String str = PalmHelper.getString(buf, 0);
		StringTokenizer st = new StringTokenizer(str,"|");

		rid = st.nextToken();
		type = st.nextToken();
		version = st.nextToken();
		extra = st.nextToken();
		
		// The 4 counts one "|" after each of the four fields, e.g. "21001|txt|3|x|" gives
		// 5+3+1+1+4 = 14 bytes, the same total as getHeaderSize.
		int hdr_size = rid.length() + type.length() + version.length() + extra.length() + 4;

		// rec_size includes the header, so a 100 byte record with a 14 byte header leaves a 86
		// byte blob.
		blobSize = rec_size - hdr_size;
	
		// posInData was the header start, so after this getFilePos is the first byte of blob data.
		filepos += hdr_size;	// this is where the data actually starts
		
		if (getBlob)
		{	blob = new byte[blobSize];
			System.arraycopy(buf, hdr_size, blob, 0, blobSize);
		}
	}
	
	/**************************************************************************************************
		Method to return the offset where the data actually starts (not the pos in the file).
	 **************************************************************************************************/
	public int getFilePos()
	{	return filepos;
	}
	
	public void setBlob(Context ctx, byte[] newBlob, String series)
	{	// decrypt if necessary
		blobSize = newBlob.length;
		byte[] olddata;
		int rid = getIDasInt();
		// Only ids from 20001 to 29999 are decrypted, keyed by the device id and the series; other
		// blobs are copied as they are.
		if (rid > 20000 && rid < 30000)
		{	olddata = new byte[blobSize];
			String devid = UBActivity.getDeviceID(ctx);
			DanFish fish = new DanFish();
			// The lowercased string is discarded here, so series reaches decit with its case
			// unchanged.
			series.toLowerCase();
			fish.decit(blobSize, newBlob, olddata, devid, series);
		}
		else olddata = newBlob;
		blob = new byte[blobSize];
		System.arraycopy(olddata, 0, blob, 0, blobSize);	
	}
		
	public byte[] getBlob()
	{	return blob;
	}
	
	/**
	 * A record without a blob gives null here rather than throwing.
	 */
	public String getBlobAsString()
	{	try {
			return new String(blob).trim();
		}
		catch (NullPointerException npe) {
			return null;
		}
	}
	
	/**
	 * Parses only the leading run of ASCII digits, e.g. "42abc" gives 42; a blob not starting with
	 * a digit gives "" and parseInt throws NumberFormatException.
	 */
	public int getBlobAsInt()
	{	int i = 0;
		
		while (i < blob.length && Character.isDigit((char) blob[i])) 
			i++;
		
		String str = new String(blob, 0, i);
		
		return Integer.parseInt(str);
	}

	/**************************************************************************************************
		Method to return the offset where the record really starts in the resource file 
		(not the pos in the blob).
	 **************************************************************************************************/
	public int getPosInFile()
	{	return posinfile;
	}
	
	public boolean isCached()
	{	return cached;
	}

	public void setCached()
	{	cached = true;
	}
	
	/**
	 * Each of the four fields is counted with its trailing "|".
	 */
	public int getHeaderSize()
	{	int headerSize = rid.length() + 1;
		headerSize += type.length() + 1 + version.length() + 1 + extra.length() + 1;
		return headerSize;
	}	
	
	public int getBlobSize()
	{	return blobSize;
	}
	
	public String getDBName()
	{	return dbname;
	}
	
	public String getExtra()
	{	return extra;
	}
	
	public String getType()
	{	return type;
	}
	
	public String getRID()
	{	return rid;
	}
	
	public int getIDasInt()
	{	return Integer.parseInt(rid);
	}
	
	public String getVer()
	{	return version;
	}
	
	//writes the | delimited header into buf and returns its size
	public int getRecord(byte[] buf)
	{	int pos = 0;
		// Counts the four "|" that putString writes, so the returned size matches what goes
		// into buf.
		int record_size = rid.length() + type.length() + version.length() + extra.length() + 4;
	
		pos = PalmHelper.putString(rid, buf, pos, (byte) 124);
		pos = PalmHelper.putString(type, buf, pos, (byte) 124);
		pos = PalmHelper.putString(version, buf, pos, (byte) 124);
		pos = PalmHelper.putString(extra, buf, pos, (byte) 124);
		// Writes the terminating zero one past pos, so buf must hold at least pos + 2 bytes.
		buf[pos+1] = 0;
		return record_size;
	}

	@Override
	public String toString() {
		return rid + '|' + type + '|' + version + '|' + extra;
	}
	
}
