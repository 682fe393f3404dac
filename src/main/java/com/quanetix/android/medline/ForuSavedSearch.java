/*
 * Keeps one saved-search entry of the profile JSON and reads or changes its fields in place, so
 * setInt changes the JSONObject passed to the constructor, not a copy.
 */
package com.quanetix.android.medline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved-search feed (type 6) of the For You profile: id, description ("MLS-364-<params>") and
 * updatedcount.
 */
public class ForuSavedSearch {
	private JSONObject jo;

	public ForuSavedSearch(JSONObject jo) {
		this.jo = jo;
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public String getString(String key) {
		return jo.has(key) ? jo.optString(key) : null;
	}

	public int getInt(String key) {
		return jo.optInt(key);
	}

	public void setInt(String key, int value) {
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			// a non-null key is always accepted
		}
	}
}
