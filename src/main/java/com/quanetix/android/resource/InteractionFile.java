package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.index.IndexEntry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Object to perform drug interaction check
 */
public class InteractionFile {

	private byte[][] files = null;
	
	private boolean debug = false;

	public InteractionFile(Context context,String extra) {
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		ResourceRec resRec = resDB.getResourceByExtra(context,extra,"INT");
		if (resRec != null) {
			byte[] byteBuff = resRec.getBlob();
			
			// second header byte holds the number of files
			int v1 = byteBuff[1];
			// Each file slot starts as a one-byte placeholder; a missing secondary record leaves
			// that placeholder, so lookups into it go out of bounds.
			files = new byte[v1][1];
			
			files[0] = new byte[byteBuff.length];
			System.arraycopy(byteBuff,0,files[0],0,byteBuff.length);
			
			// Secondary records are looked up as the extra string with the file number appended,
			// e.g. extra "X" gives "X1", "X2".
			for (byte x=1;x<v1;x++) {
				resRec = resDB.getResourceByExtra(context,extra + x,"INT");
				if (resRec != null) {
					byteBuff = resRec.getBlob();
					files[x] = new byte[byteBuff.length];
					System.arraycopy(byteBuff,0,files[x],0,byteBuff.length);
				}
			}
			
		}
	}

	/**
	 * Checks a set of drugs for drug-drug interactions.
	 * @param drugs the set of drugs. Since it is a set, a drug occurring twice
	 * has its interactions reported just once.
	 * @return vector of DrugInteraction objects (there may be zero), or null if not initialized
	 */
	public Vector<DrugInteraction> checkInteractions(Set<IndexEntry> drugs) {
		
		if (files == null) return null;
		
		Vector<DrugInteraction> ret = new Vector<DrugInteraction>();
		
		// Members of multi-drug items are added to the copy only, so drugsCopy is built but the
		// pairs compared come from inputDrugs alone.
		HashSet<IndexEntry> drugsCopy = new HashSet<IndexEntry>(drugs);
		
		Object[] inputDrugs = drugs.toArray();
		for (int i = 0; i < inputDrugs.length; i++) {	
			isMulti(drugsCopy,((IndexEntry)inputDrugs[i]).getId(),true);
		}

		// each drug in the set compared to each other
		for (int i = 0; i < inputDrugs.length; i++) {
			
			IndexEntry drugA = (IndexEntry)inputDrugs[i];
			
			// With addMembers false this only tests the flag; the result is discarded and the set
			// is not changed.
			isMulti(drugs,drugA.getId(),false);			
				
			// each drug in the set compared to every other
			for (int x = i+1; x < inputDrugs.length; x++) {

					IndexEntry drugB = (IndexEntry)inputDrugs[x];

					// Pairs with the same id are skipped so a drug is never checked against
					// itself.
					if (drugA.getId() != drugB.getId()) {
						checkFile((IndexEntry)inputDrugs[i],(IndexEntry)inputDrugs[x],ret);
					}
			}
			
		}

		// sort the vector by significance level
    	Collections.sort(ret, new DIComparator());
		
		return ret;
	}
	
	/**
	 * Whether the drug with the given id is a multi-drug item; if so and
	 * addMembers is set, its member drugs are added to the set.
	 */
	private boolean isMulti(Set<IndexEntry> drugs, int id, boolean addMembers) {
    	boolean ret = false;
		
		int offset = 11;
		int v6 = getUnsignedByte(files[0][6]);  // record length
		// The index table starts after the 11-byte header with 6 bytes per drug: id (2), record
		// count (1), file number (1), first record offset (2). Drug id 3 gives offset 11 + 2 * 6 =
		// 23.
		int offset2 = offset + ((id - 1) * 6);
		int cnt = getUnsignedByte(files[0][offset2 + 2]);  // number of records
		int fileFlag = getUnsignedByte(files[0][offset2 + 3]);
		int recFirst = getShort(files[0][offset2 + 4],files[0][offset2 + 5]); // beginning record
		
		byte[] byBuff = files[fileFlag];
		// A third byte of 255 in the first record marks a multi-drug item whose records list
		// member drug ids.
		if  (getUnsignedByte(byBuff[recFirst+2]) == 255) {
			ret = true;
			if (addMembers) 
				for (int r = 0; r < cnt; r++) {
					int rr = recFirst + (r * v6);
					int drugID = getShort(byBuff[rr],byBuff[rr+1]);
					IndexEntry action = new IndexEntry("multi-drug item",drugID,-1,0,null);
					drugs.add(action);
				}
		}
		
		return ret;
	}
	
	private int getInt(byte b1, byte b2, byte b3, byte b4)
	{
		int ival = getUnsignedByte(b1);
		// Big-endian: bytes 01 02 03 04 give 0x01020304.
		ival <<= 8;
		ival |= getUnsignedByte(b2);
		ival <<= 8;
		ival |= getUnsignedByte(b3);
		ival <<= 8;
		ival |= getUnsignedByte(b4);
		return ival;
	}
	
	private int getShort(byte high, byte low)
	{
		int ival = getUnsignedByte(high);
		ival <<= 8;
		ival |= getUnsignedByte(low);
		return ival;
	}

	private static int getUnsignedByte(byte b)
	{
		return b & 0xFF;
	}
	
	/**
	 * Check interaction between drug a and drug b
	 * @param drugA drug in question
	 * @param drugB other drug in question
	 * @param ret vector to add DrugInteraction objects to
	 * @return error message if not initialized, otherwise null
	 */
	private String checkFile(IndexEntry drugA, IndexEntry drugB, Vector<DrugInteraction> ret) {
		
		if (files == null) return "<message>Not initialized</message>";
		
		int i = 0;

		
		// Header layout: version (1), file count (1), group code count (4), record size (1),
		// journal adjustment (4), 11 bytes in total.
		int version = getUnsignedByte(files[0][i++]);
		int numFiles = getUnsignedByte(files[0][i++]);
		int drugGroupCodes = getInt(files[0][i++],files[0][i++],files[0][i++],files[0][i++]);
		int recordSize = getUnsignedByte(files[0][i++]);
		int journalAdjustment = getInt(files[0][i++],files[0][i++],files[0][i++],files[0][i++]);
		
		if (debug) {
			System.out.println("Version:" + version);
			System.out.println("Number of files:" + numFiles);
			System.out.println("Number of Drug Group Codes:" + drugGroupCodes);
			System.out.println("Size of one record:" + recordSize);
			System.out.println("Adjustment to make to Journals Codes:" + journalAdjustment);
		}
		
		// offset
		int offset = 11;
		int v6 = recordSize;  // record length
		int offset2 = offset + ((drugA.getId() - 1) * 6);
		int offset3 = offset + ((drugB.getId() - 1) * 6);
		int cnt1 = getUnsignedByte(files[0][offset2 + 2]);  // number of records
		int cnt2 = getUnsignedByte(files[0][offset3 + 2]);  // number of records
		int fileFlag1 = getUnsignedByte(files[0][offset2 + 3]);
		int fileFlag2 = getUnsignedByte(files[0][offset3 + 3]);
		int recFirst1 = getShort(files[0][offset2 + 4],files[0][offset2 + 5]); // beginning record
		int recFirst2 = getShort(files[0][offset3 + 4],files[0][offset3 + 5]); // beginning record
		
		int idx = getShort(files[0][offset2 + 0],files[0][offset2 + 1]);
		int idx2 = getShort(files[0][offset3 + 0],files[0][offset3 + 1]);
		
		if ((idx != drugA.getId()) || (idx2 != drugB.getId())) System.out.println("PROBLEMS");
		
		byte[] byBuff1 = files[fileFlag1];
		byte[] byBuff2 = files[fileFlag2];
		
		boolean multi1 = false;
		boolean multi2 = false;
		
		if  (getUnsignedByte(byBuff1[recFirst1+2]) == 255) multi1 = true;
		if  (getUnsignedByte(byBuff2[recFirst2+2]) == 255) multi2 = true;
		
		// Swapping puts the multi-drug item first, so the next call takes the multi1 branch and
		// expands it.
		if (multi2 && !multi1) {
			// switch around
			return(checkFile(drugB,drugA,ret));
		}
		else if (multi2) {
			
			for (int y = 0; y < cnt2; y++) {
				int rr = recFirst2 + (y * v6);
				int drugID = getShort(byBuff2[rr],byBuff2[rr+1]);
				IndexEntry drug = new IndexEntry(drugB.getName(),drugID,-1,0,null);
				checkFile(drugA,drug,ret);
			}
			
		}
		else if (multi1) {
			
			// Each member is passed as the first argument so its own records are searched for
			// drugB; the member carries the multi-drug item's name.
			for (int y = 0; y < cnt1; y++) {
				int rr = recFirst1 + (y * v6);
				int drugID = getShort(byBuff1[rr],byBuff1[rr+1]);
				IndexEntry drug = new IndexEntry(drugA.getName(),drugID,-1,0,null);
				checkFile(drugB,drug,ret);
			}
			
			
		}
		else {
			
			for (int y = 0; y < cnt1; y++) {
				
				// Each record is drug id (2), significance (1), code (2), spaced recordSize bytes
				// apart.
				int rr = recFirst1 + (y * v6);
				int drugID = getShort(byBuff1[rr],byBuff1[rr+1]);
				
				int significance = getUnsignedByte(byBuff1[rr+2]);
				int code = getShort(byBuff1[rr+3],byBuff1[rr+4]);
				// Stored codes are offsets; adding journalAdjustment gives the reported code.
				code += journalAdjustment;

				if (drugID == drugB.getId()) {
					DrugInteraction di = new DrugInteraction(drugA.getName(),drugB.getName(),code,significance);
					ret.add(di);
				}

			}
			
		}
		
		return null;
	}
	
	public class DIComparator implements Comparator<Object> {
		   public int compare(Object o1, Object o2) {
		    	DrugInteraction di1 = (DrugInteraction)o1;
				DrugInteraction di2 = (DrugInteraction)o2;
				// Ascending order, so lower significance values come first; the subtraction cannot
				// overflow for values read from a single byte.
				return di1.getSignif() - di2.getSignif();
		   }
	}
	
	
}
