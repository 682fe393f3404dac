package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class which takes a calc category and looks into the CLC calculator
 * resources to find the calculator category and index to start in.
 * These calcs require the calc cat code and calc index num ints
 * in order to be launched.
 *
 */
public class CalcRes {
	
	private int calcCatCode = -1;
	private int calcIndexNum = -1;
	
	/**
	 * Constructor which retrieves all the CLC resources, searches thru each record extra
	 * data, and gets the calc catCode and calcIndexNum (from resource record 'extra' field)
	 * for the lowest id resource associated with category number resCatCode<br><br>
	 * 
	 * See also {@link #hasCalcs}, {@link #getCalcCatCode}, {@link #getCalcIndexNum}
	 */
	public CalcRes(Context context, int resCatCode) {
		ArrayList<ResourceRec> recs = new ArrayList<ResourceRec>();
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		resDB.getResourcesByType(context, "CLC", recs,false);
		ArrayList<String[]> allcalcs = new ArrayList<String[]>();
		for (ResourceRec rec : recs) {
			String extra = rec.getExtra();
			if (extra != null) {
				// The extra field is caret-separated; fields used are 0 = id, 1 = category list
				// (comma-separated), 2 = calc category code, 3 = calc index.
				String calcFields[] = extra.split("\\^");
				if (calcFields.length >= 4)
					if (("," + calcFields[1] + ",").contains("," + resCatCode + ","))
						allcalcs.add(calcFields);
			}
		}
		int elem = 0;
		int lowestID = 0;
		// Records with a non-numeric id keep elem counting, so lowestID stays an index into
		// allcalcs; if every id fails to parse, entry 0 is used.
		int lowestVal = Integer.MAX_VALUE;

		for (String[] calcs : allcalcs) {
			try {
				int id = Integer.parseInt(calcs[0]);
				if (id < lowestVal) {
					lowestID = elem;
					lowestVal = id;
				}
			} catch (NumberFormatException e) {
				// entries with a non-numeric id are skipped
			}
			elem++;
		}
		
		if (allcalcs.size() > 0) {
			String[] act = allcalcs.get(lowestID);
			try {
				// If either parse fails the fields stay -1 (or calcCatCode alone is set), and
				// hasCalcs() only checks calcCatCode.
				calcCatCode = Integer.parseInt(act[2]);
				calcIndexNum = Integer.parseInt(act[3]);
			} catch (NumberFormatException e) {
				Log.e("","CalcRes(): " + e);
			}
		}
	}

	/**
	 * Whether this resource object has calculator(s)
	 */
	public boolean hasCalcs() {
		return calcCatCode != -1;
	}

	/**
	 * Get calculator category code
	 */
	public int getCalcCatCode() {
		return calcCatCode;
	}

	/**
	 * Get the index num into the calculator
	 */
	public int getCalcIndexNum() {
		return calcIndexNum;
	}

}
