/*
 * Builds an immutable subscription record from a JSON object, falling back to LIVE status and NONE
 * DRM action when those keys are absent. It trims the expiration value to its date part and keeps
 * the category codes sorted. It also freezes a JSON-style string of the parsed values, which
 * toString returns.
 */
package com.quanetix.android.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscription {
	public enum Field {subscription_status, expiration_date, product_id, inv_id, drm_action, catcodes}

	private String jsonString;
	private Trials.SubStatus subStatus;
	private String expDate;
	private String prodId;
	private String invId;
	private Trials.DRMAction drmAction;
	private ArrayList<Integer> catCodes = new ArrayList<Integer>();

    public Subscription(JSONObject jo){
        // valueOf throws IllegalArgumentException if the stored status text is not an exact enum
        // constant name.
        subStatus = Trials.SubStatus.valueOf(jo.optString(Field.subscription_status.name(),Trials.SubStatus.LIVE.name()));
        expDate = stripTime(jo.optString(Field.expiration_date.name()));
        prodId = jo.optString(Field.product_id.name());
        invId = jo.optString(Field.inv_id.name());
        drmAction = Trials.DRMAction.valueOf(jo.optString(Field.drm_action.name(),Trials.DRMAction.NONE.name()));

        JSONArray a = jo.optJSONArray(Field.catcodes.name());
        // Entries that are not integers read as -1 and are dropped, as is a literal -1.
        int cnt = a.length();
        for(int i=0; i<cnt; i++){
            int catcode = a.optInt(i,-1);
            if( catcode != -1 ){
                catCodes.add(catcode);
            }
        }
        // Sorting happens before the string is built, so both the list and toString show codes in
        // ascending order.
        Collections.sort(catCodes);

        // Create our JSON string for later retrieval
        jsonString = "{\"" +
		Field.subscription_status.name() + "\":\"" + subStatus.name() + "\"," +
		"\"" + Field.expiration_date.name() + "\":\"" + expDate + "\"," +
		"\"" + Field.product_id.name() + "\":\"" + prodId + "\"," +
		"\"" + Field.inv_id.name() + "\":\"" + invId + "\"," +
		"\"" + Field.drm_action.name() + "\":\"" + drmAction.name() + "\"," +
		"\"" + Field.catcodes.name() + "\":[" + getCatCodesAsStr() + "]" +
		"}";
    }

	/**
	 * Joins the codes with commas and trims the trailing comma, so [3,7] gives "3,7" and an empty
	 * list gives "".
	 */
	private String getCatCodesAsStr() {
		Iterator<Integer> itr = catCodes.iterator();
		String s = "";
		while( itr.hasNext() ){
			s += itr.next() + ",";
		}
		if( s.length() > 0 )
			s = s.substring(0, s.length()-1);
		return s;
	}

	/**
	 * Keeps only the text before the first space, so "X Y" becomes "X"; a value without a space is
	 * returned unchanged.
	 */
	private String stripTime( String srcDate ) {
		String dateOnly = srcDate;
		if( dateOnly != null ){ 
			String[] split = dateOnly.split(" ");
			if( split.length > 1 ){
				dateOnly = split[0];
			}
		}
		return dateOnly;
	}

	/**
	 * Returns the live list, so caller edits change this object but not the already-built toString
	 * text.
	 */
	public ArrayList<Integer> getCatCodes() {
		return catCodes;
	}

	public Trials.DRMAction getDrmAction() {
		return drmAction;
	}

	public String getExpDate() {
		return expDate;
	}

	public String getInvId() {
		return invId;
	}

	public String getProdId() {
		return prodId;
	}

	public Trials.SubStatus getSubStatus() {
		return subStatus;
	}
	
	@Override
	public String toString(){
		return jsonString;
	}
}
