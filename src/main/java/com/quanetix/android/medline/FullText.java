/*
 * Copies name and url from one JSON object at construction; optString gives an empty string for a
 * missing key.
 */
package com.quanetix.android.medline;

import org.json.JSONObject;

/**
 * One full-text source of a citation (an entry of its FULLTEXT array): a name and a url.
 */
public class FullText {
	private String name;
	private String url;

	public FullText(JSONObject jo) {
		name = jo.optString("name");
		url = jo.optString("url");
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
