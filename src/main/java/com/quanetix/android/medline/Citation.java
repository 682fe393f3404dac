/*
 * Holds one MEDLINE citation as a map from each FieldName to a string value, filled from a JSON
 * object, a '^'-delimited parameter string, a citation URL or a Parcel. Getters read the map, and
 * missing fields come back as null. The no-argument constructor makes a "load more" list node, and
 * the (String, boolean) constructor makes a node that stands for a search string rather than an
 * article. As a savable item, its key combines the type code, MEDLINE_CATCODE and the PMID, and
 * its parameter string is "PMID^TITLE", which the (String, long) constructor can read back.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.SavableContract;

import java.text.ParseException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Citation extends MedlineDBSavable implements Parcelable  {

	public final static String RESULTS_URL_PREFIX = "searchdb://";
	public final static String CIT_URL_MATCHER = "searchdb://medline.*"; 
	public final static String CIT_URL_PREFIX = "searchdb://medline";
	public final static String CIT_API_NAME = "ncapi";
	public final static String CIT_URL_OPEN = "web://opurl";
	public final static String GR_URL_PREFIX = "viewdb://grapherence";
	public final static String CIT_VIEW_URL_PREFIX = "viewcit://";
	
	private final static String DB_PARAM_DELIM_CHAR = "^";

	private boolean loadMore = false;
	private String searchStringForList = null; //if this is not null => it is a link to search again
	private String anchor;
	
	/**
	 * Order matters: parseParamString maps tokens to these constants by position, and the Parcel
	 * code writes and reads them in this order. The lower-case names are also the exact JSON keys
	 * the JSON constructor looks for.
	 */
	public static enum FieldName {PMID, POS, AUTHORS, TITLE, SOURCE, ABSTRACT, FULLTEXT, PUBTYPE, CONCLUSION, PMCID, 
		                                PDF, UPDATED, SEEN, TWTRM, titlebackground, titleforeground, jrnlcode, jrnlcolor, 
		                                jrnltextcolor, };
	
	private HashMap<FieldName, String> fieldValues = new HashMap<FieldName, String>(); 
	
	public Citation() {
		anchor = "";
		loadMore = true;
	}
	
	public Citation(int PMID, String title) {
		anchor = "";
		fieldValues.put(FieldName.PMID, "" + PMID);
		fieldValues.put(FieldName.TITLE, title);
	}
	
	public Citation(JSONObject jo) {
		anchor = "";
		// Each constant's name is looked up as a case-sensitive JSON key. A value that getString
		// cannot return is skipped, so one bad field does not stop the others from loading.
		for (FieldName fn : FieldName.values()) {
			try {
				String key = fn.toString();
				if (jo.has(key))
					fieldValues.put(fn, jo.getString(key));
			} catch (JSONException e) {
				// do nothing
			}
		}
		// Falls back to a "code" key for the PMID only when no "PMID" key was present.
		if (!fieldValues.containsKey(FieldName.PMID) && jo.has("code")) {
			try {
				fieldValues.put(FieldName.PMID, jo.getString("code"));
			} catch (JSONException e) {
				// do nothing
			}
		}	
	}
	
	
	public Citation(String aStringParam, long date) {
		anchor = "";
		// Two or more '^' means a full positional string. Exactly one, e.g. "123^Heart study",
		// gives PMID "123" and TITLE "Heart study". With no '^' there is only one token, so no
		// field is set.
		if (aStringParam.indexOf(DB_PARAM_DELIM_CHAR) != aStringParam.lastIndexOf(DB_PARAM_DELIM_CHAR)) {
			parseParamString(aStringParam);
		} else {
			// only has PMID and Title
			StringTokenizer stTok = new StringTokenizer(aStringParam,	DB_PARAM_DELIM_CHAR);
			if (stTok.countTokens() >= 2) {
				fieldValues.put(FieldName.PMID, stTok.nextToken());
				fieldValues.put(FieldName.TITLE, stTok.nextToken());
			}
		}
		this.date = date;
	}

	public Citation(String searchStringForList, boolean isLink) {
		anchor = "";
		this.searchStringForList = searchStringForList;
		
	}
	
	private void parseParamString(String aParamString) {
		// StringTokenizer skips empty tokens, so "1^^x" yields two tokens, not three, and later
		// values shift to earlier fields.
		StringTokenizer stTok = new StringTokenizer(aParamString, DB_PARAM_DELIM_CHAR);
		int maxTokens = FieldName.values().length;
		int curTok = 0; 
		while (stTok.hasMoreTokens() && curTok < maxTokens) {
			// Positional mapping: "123^4^Smith J" sets PMID=123, POS=4, AUTHORS=Smith J. Tokens
			// beyond the number of FieldName constants are dropped.
			fieldValues.put(FieldName.values()[curTok++], stTok.nextToken());
		}
		
	}
	
	
	public Citation(String aURL) throws ParseException {
		anchor = "";
		boolean bothParsedSuccess = false;
		if (aURL.matches(CIT_URL_MATCHER) || aURL.startsWith(CIT_VIEW_URL_PREFIX)) {
			//get all of the parameters and pick up what is needed for the citation
			String query = Uri.parse(aURL).getQuery();
			StringTokenizer stQuery = new StringTokenizer(query == null ? "" : query, "&");
			while (stQuery.hasMoreTokens()) {
				StringTokenizer nv = new StringTokenizer(stQuery.nextToken(),"=");
				// Pairs that do not split into exactly two tokens are ignored, such as "id" with
				// no value or a value containing '='.
				if (nv.countTokens() != 2) {
					continue;
				}
				String name = nv.nextToken();
				if (name.equalsIgnoreCase("id") || name.equalsIgnoreCase("pmid")) {
					fieldValues.put(FieldName.PMID, nv.nextToken());
					bothParsedSuccess = true; 
				} else if (name.equalsIgnoreCase(FieldName.TITLE.name())) {
					fieldValues.put(FieldName.TITLE, nv.nextToken()); 
					bothParsedSuccess = true;
				}
			}
		}
		if (!bothParsedSuccess) {
			// Fallback takes the text after the last '/' as the PMID, e.g. ".../ncapi/456" gives
			// "456".
			int lastSlashIdx = aURL.lastIndexOf('/')+1;
			if (lastSlashIdx != -1) {
				String pmid = aURL.substring(lastSlashIdx);
				fieldValues.put(FieldName.PMID, pmid);
				bothParsedSuccess = true;
			}
		}

		if (!bothParsedSuccess) {
			throw new ParseException("could not construct Citation from url: " + aURL,0);
		}
		
	}
	
	public static boolean isCitationUrl(String aUrl) {
		
		// Recognises a citation by its view prefix or by an "/ncapi/" or "/capi/" path segment
		// anywhere in the URL.
		return (aUrl.startsWith(CIT_VIEW_URL_PREFIX) || aUrl.contains("/ncapi/") || aUrl.contains("/capi/"));
	}
	
	public boolean isLoadMoreNode() {
		return loadMore;
	}
	
	public boolean isSearchStringNode () {
		return searchStringForList != null;
	}
	
	public String getSearchStringForList() {
		return searchStringForList;
	}
	
	public String getPMID() {
		return fieldValues.get(FieldName.PMID);
	}
	
	public int getPMIDInt() {
		int PMID = -1;
		try { 
			// Integer.parseInt throws NumberFormatException for a null PMID as well as for
			// non-numeric text, so both cases return -1.
			PMID = Integer.parseInt(getPMID());
		} catch (NumberFormatException nfe) {
			//do nothing
		}
		
		return PMID;
	}
	
	public String getPos() {
		return fieldValues.get(FieldName.POS);
	}

	public String getAuthors() {
		return fieldValues.get(FieldName.AUTHORS);
	}
	
	public String getTitle() {
		return fieldValues.get(FieldName.TITLE);
	}
	
	public String getSource() {
		return fieldValues.get(FieldName.SOURCE);
	}
	
	public boolean hasAbstract() {
		return getAbstract() != null;
	}
	
	public String getAbstract() {
		return fieldValues.get(FieldName.ABSTRACT);
	}

	public String getAbstractOrConclusion() {
		String concl = fieldValues.get(FieldName.CONCLUSION);
		if (concl != null) {		
			// remove the words Conclusion, Conclusions, etc
			if (concl.toLowerCase().startsWith("conclusions")) {
				concl = concl.substring(new String("conclusions").length());
			} else if (concl.toLowerCase().startsWith("conclusion")) {
				concl = concl.substring(new String("conclusion").length());
			}

			// remove any punctuation at the start
			while (concl.length() > 0 && !Character.isLetterOrDigit(concl.charAt(0))) {
				concl = concl.substring(1);
			}

			return "CONCLUSIONS: " + concl;
		} else {
			return fieldValues.get(FieldName.ABSTRACT);
		}  
	}
	
	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}
	public String getAnchor() {
		return anchor;
	}
	public boolean hasFullText() {
		return fieldValues.get(FieldName.FULLTEXT) != null;
	}
	
	public FullText getFirstFullText() throws JSONException {
		String fullText = fieldValues.get(FieldName.FULLTEXT);
		if (fullText != null) {
			// FULLTEXT holds JSON array text. Unparsable text or an empty array throws
			// JSONException from here or from getJSONObject(0).
			JSONArray ja = new JSONArray(fullText);
			return new FullText(ja.getJSONObject(0));
			
		}
		return null;
	}
	
	public boolean hasPDF() {
		return fieldValues.get(FieldName.PDF) != null;
	}
	
	public String getPubType() {
		return fieldValues.get(FieldName.PUBTYPE);
	}
	
	public boolean isFavorited(Context aContext) {
		return FavoritesDB.getInstance(aContext).containsSavable(this);
	}
	
	public boolean getSeen() {
		if (fieldValues.containsKey(FieldName.SEEN)) {
			// A Parcel-built citation stores null values under every key, so comparing against
			// "true" is needed, not just containsKey.
			return "true".equals(fieldValues.get(FieldName.SEEN)) ;	
		} else {
			return false;
		}
	}
	
	// sets a field within the hash map
	public void setSeen() {
		fieldValues.put(FieldName.SEEN, "true");	
	}
	
	
	public String getTitleBGColor() {
		return fieldValues.get(FieldName.titlebackground);
	}
	
	public String getTitleFGColor() {
		return fieldValues.get(FieldName.titleforeground);
	}
	
	public String getJournalCode() {
		return fieldValues.get(FieldName.jrnlcode);
	}
	
	public String getJournalBGColor() {
		return fieldValues.get(FieldName.jrnlcolor);
	}
	
	public String getJournalFGColor() {
		return fieldValues.get(FieldName.jrnltextcolor);
	}
	
	public boolean isTagged(Context aContext) {
		return FavoritesDB.getInstance(aContext).getIsTagged(this);
	}	
	
    @Override
   public SavableContract.SavableType getSavableType() {return SavableContract.SavableType.citation;}
    
    @Override
    public SavableContract.SavableTypeCode getSavableTypeCode() {return SavableContract.SavableTypeCode.MLU;}

    @Override
    public String getKeyString() {return String.format("%s-%d-%s", getSavableTypeCode().name(), MEDLINE_CATCODE, getPMID());}

    @Override
    public String getParamsString() {return fieldValues.get(FieldName.PMID) + DB_PARAM_DELIM_CHAR + fieldValues.get(FieldName.TITLE);}
    
    @Override
    public String getDisplayString() {
    	String title = fieldValues.get(FieldName.TITLE);
    	if (title == null || title.length() == 0) {
    		// An empty title falls back to "PMID: 123" so the item always has display text.
    		title = "PMID: " + fieldValues.get(FieldName.PMID);
    	}
    	return title;
	}
    
    @Override
    public String getViewKey() {
        return getKeyString();
    }

	// java override methods
	
	@Override
	public String toString() {
		return "title:[" + getTitle() + "] ,pmid:[" + getPMID() + "]";
	}

	//PARCELABLE Implementation
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Every field is written, including absent ones as null strings, followed by date and
		// anchor. The Parcel constructor must read in this same order.
		for (FieldName fn : FieldName.values()) {
			out.writeString(fieldValues.get(fn));
		}
		out.writeLong(date);	
		out.writeString(anchor);
	}
	
	public Citation(Parcel in) {
		anchor = "";
		for (FieldName fn : FieldName.values()) {
			// Absent fields come back as null values stored under their keys, so containsKey is
			// true for every field after unparcelling.
			fieldValues.put(fn, in.readString());
		}
		date = in.readLong();
		anchor = in.readString();
	}
	
	public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
		@Override
		public Citation createFromParcel(Parcel in) {
			return new Citation(in);
		}

		@Override
		public Citation[] newArray(int size) {
			return new Citation[size];
		}
	};

	@Override
	public int getFormPage() {
		return -1;
	}

}  // class Citation
