/*
 * Keeps a search as two parallel lists, names and values, filled only through addPair so that
 * index i of each always belongs to the same pair. It is built from form arrays, from a link query
 * or from a stored string, and written back out in three shapes: the '&'-joined params, the
 * '^'-joined key and a URL-encoded request string. A Parcel carries both lists plus the date, form
 * page and title.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.record.SavableContract;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A literature search: ordered name=value pairs such as st=M (Classic) or st=C (Clinical), the
 * query under keywords (Classic) or subject (Clinical), and the limits. Values keep '+' for a
 * space, as the limit values are written. Pairs with an empty name or value are skipped.
 * getParamsString joins the pairs with '&', getKeyString with '^' (the favorites sync turns '^'
 * into '&', giving the server description "MLS-364-<params>").
 */
public class SearchData extends MedlineDBSavable implements Parcelable {
	private final static String PARAMS_DELIM = "&";
	private final static String KEY_DELIM = "^";

	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
	private int formPage = 0;
	private String title = null;

	public SearchData(String[] commands, String[] params, int formPage) {
		// Stops at the shorter array, so extra commands or params are dropped.
		for (int i = 0; i < commands.length && i < params.length; i++) {
			addPair(commands[i], params[i]);
		}
		this.formPage = formPage;
	}

	/**
	 * @param urlQuery the query of a searchdb:// link, e.g. "st=M&keywords=asthma"
	 */
	public SearchData(String urlQuery) throws ParseException {
		parse(urlQuery);
	}

	/**
	 * @param queryMobile a stored search, its pairs joined with '&' or '^', with or without the
	 *                    "MLS-364-"/"MLC-364-" prefix
	 */
	public SearchData(String queryMobile, long saveDate, int formPage, String title) throws ParseException {
		// Only a prefix at the very start is removed, e.g. "MLS-364-st=M^keywords=asthma" becomes
		// "st=M^keywords=asthma"; a null string goes on to parse, which throws.
		parse(queryMobile == null ? null : queryMobile.replaceFirst("^ML[SC]-364-", ""));
		this.date = saveDate;
		this.formPage = formPage;
		this.title = title;
	}

	private void parse(String query) throws ParseException {
		if (query == null) {
			throw new ParseException("no search query", 0);
		}
		// Both '&' and '^' split pairs, so the params and key forms parse alike; each pair splits
		// at its first '=', so "keywords=a=b" keeps "a=b" as the value, while a pair with no '='
		// or no name is dropped.
		for (String pair : query.split("[&^]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				addPair(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		// A query that yields no pair at all is rejected rather than producing an empty search.
		if (names.isEmpty()) {
			throw new ParseException("could not construct SearchData from query: " + query, 0);
		}
	}

	private void addPair(String name, String value) {
		if (name != null && value != null && name.length() > 0 && value.length() > 0) {
			names.add(name);
			values.add(value);
		}
	}

	private String getValue(String name) {
		// With a repeated name, the first pair wins.
		int i = names.indexOf(name);
		return (i < 0) ? null : values.get(i);
	}

	private String join(String delim) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				sb.append(delim);
			}
			sb.append(names.get(i)).append('=').append(values.get(i));
		}
		return sb.toString();
	}

	/**
	 * The pairs for a request URL, each value URL-encoded ('+' stays a space).
	 */
	public String getUrlParamsString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				sb.append(PARAMS_DELIM);
			}
			try {
				// Each '+' becomes a space and the encoder turns spaces back into '+', so
				// "heart+failure" goes out unchanged while a character such as '&' becomes %26;
				// names are appended as they are.
				sb.append(names.get(i)).append('=').append(URLEncoder.encode(values.get(i).replace('+', ' '), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Falls back to the raw value if UTF-8 is reported unsupported.
				sb.append(names.get(i)).append('=').append(values.get(i));
			}
		}
		return sb.toString();
	}

	private boolean isClinical() {
		return "C".equals(getValue("st"));
	}

	@Override
	public SavableContract.SavableType getSavableType() {
		return SavableContract.SavableType.search;
	}

	@Override
	public SavableContract.SavableTypeCode getSavableTypeCode() {
		return isClinical() ? SavableContract.SavableTypeCode.MLC : SavableContract.SavableTypeCode.MLS;
	}

	@Override
	public String getKeyString() {
		return join(KEY_DELIM);
	}

	@Override
	public String getParamsString() {
		return join(PARAMS_DELIM);
	}

	/**
	 * The saved title, else the query text, e.g. "heart failure (Clinical)", else the title a
	 * citation link (searchdb://medline?id=...&TITLE=...) carries.
	 */
	@Override
	public String getDisplayString() {
		if (title != null && title.length() > 0) {
			return title;
		}
		String q = getValue(isClinical() ? "subject" : "keywords");
		// A citation title is returned as stored, without the '+' replacement or the Clinical
		// suffix.
		if (q == null && (q = getValue(Citation.FieldName.TITLE.name())) != null) {
			return q;
		}
		if (q == null) {
			// With neither a query nor a title, the joined params are shown.
			return getParamsString();
		}
		return q.replace('+', ' ') + (isClinical() ? " (Clinical)" : "");
	}

	@Override
	public String getViewKey() {
		return getKeyString();
	}

	@Override
	public int getFormPage() {
		return formPage;
	}

	@Override
	public String toString() {
		return "search:[" + getParamsString() + "]";
	}

	//PARCELABLE Implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// SearchData(Parcel) must read these fields in exactly this order.
		out.writeStringList(names);
		out.writeStringList(values);
		out.writeLong(date);
		out.writeInt(formPage);
		out.writeString(title);
	}

	public SearchData(Parcel in) {
		in.readStringList(names);
		in.readStringList(values);
		date = in.readLong();
		formPage = in.readInt();
		title = in.readString();
	}

	public static final Parcelable.Creator<SearchData> CREATOR = new Parcelable.Creator<SearchData>() {
		@Override
		public SearchData createFromParcel(Parcel in) {
			return new SearchData(in);
		}

		@Override
		public SearchData[] newArray(int size) {
			return new SearchData[size];
		}
	};
}
