package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MEDLINE literature category (catcode 364). It has no content database: it is enabled by
 * the "MLC" resource, whose extra is its display name (in the literature-only product always), and
 * it talks to the literature service at getBaseUrl().
 */
public class MedlineCategory extends ContentCategory {
	public final static int MEDLINE_CATCODE = 364;
	public final static String RESOURCE_TYPE = "MLC";
	// the literature service's path under the base URL
	public final static String SERVICE_PATH = "apis/";
	// content links to a citation: viewdb://medline/<PMID>
	public final static String VIEWDB_MEDLINE_PREFIX = "viewdb://medline";
	private final static String VIEWDB_PREFIX = "viewdb://";
	// a PMID after one of the citation paths or in an id/pmid parameter
	private final static Pattern PMID_PATTERN = Pattern.compile("(?:/capi/|/ncapi/|/pmidgvo/|/tapi/|/pubmed/|medline/|grapherence/|[?&](?:id|pmid)=)(\\d+)", Pattern.CASE_INSENSITIVE);

	public enum IconType { medline, notes_citation };

	private IconType iconType = IconType.medline;
	private boolean medlineEnabled = false;
	private String baseUrl;

	public MedlineCategory(Context context) {
		super();
		catCode = MEDLINE_CATCODE;
		ResourceRec mlc = ResourceDB.getResourceDB(context).getResourceByType(context, RESOURCE_TYPE);
		// Enabled when the resource exists, or when the app is the literature-only product even
		// with no resource.
		medlineEnabled = mlc != null || UBActivity.isMedlApp(context); // the literature-only product is this category
		setName((mlc != null && mlc.getExtra() != null && mlc.getExtra().length() > 0) ? mlc.getExtra() : "MEDLINE");
		// Built once here and then carried in the parcel, so a restored category keeps the URL it
		// was created with.
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + SERVICE_PATH;
	}

	/**
	 * There is no category database to open.
	 */
	@Override
	protected void initialize(Context context) {
		loadResult = LoadResult.load_failure;
	}

	/**
	 * @return the literature service URL, ending in '/'
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	public boolean getMedlineEnabled() {
		return medlineEnabled;
	}

	public void setIconType(IconType iconType) {
		this.iconType = iconType;
	}

	public IconType getIconType() {
		return iconType;
	}

	/**
	 * A link to a citation: viewdb://medline/<PMID> in content, or a PubMed web link.
	 */
	public static boolean isMedlineUrl(String url) {
		// A web link counts only with an http or https scheme and a /pubmed/ path segment.
		return url.startsWith(VIEWDB_MEDLINE_PREFIX) || (url.startsWith("http") && url.contains("/pubmed/"));
	}

	/**
	 * @return the PMID in a citation, graph or title link, or null if there is none
	 */
	public static String getPMIDFromUrl(String url) {
		Matcher m = PMID_PATTERN.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * viewdb://<path> becomes <base><path>.
	 */
	public static String convertViewDBUrlToHttp(String base, String url) {
		return url.startsWith(VIEWDB_PREFIX) ? base + url.substring(VIEWDB_PREFIX.length()) : url;
	}

	/**
	 * A viewdb:// citation link becomes the service's citation page, <base>apis/ncapi/<PMID>;
	 * other viewdb:// links as in convertViewDBUrlToHttp.
	 */
	public static String convertViewDBUrlToHttpNew(String base, String url) {
		String pmid = url.startsWith(VIEWDB_MEDLINE_PREFIX) ? getPMIDFromUrl(url) : null;
		return (pmid != null) ? base + SERVICE_PATH + "ncapi/" + pmid : convertViewDBUrlToHttp(base, url);
	}

	/* Parcelable implementation */

	public MedlineCategory(Parcel in) {
		super(in);
		// Reads must mirror writeToParcel: the icon ordinal, then the enabled flag as 1 or 0, then
		// the base URL.
		iconType = IconType.values()[in.readInt()];
		medlineEnabled = in.readInt() == 1;
		baseUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(iconType.ordinal());
		out.writeInt(medlineEnabled ? 1 : 0);
		out.writeString(baseUrl);
	}

	public static final Parcelable.Creator<MedlineCategory> CREATOR = new Parcelable.Creator<MedlineCategory>() {
		public MedlineCategory createFromParcel(Parcel in) {
			return new MedlineCategory(in);
		}

		public MedlineCategory[] newArray(int size) {
			return new MedlineCategory[size];
		}
	};
}
