/*
 * Shows a paged citation list in a RecyclerView, backed by one list that mixes real citations with
 * placeholder rows. onCreate reads the arguments once. onCreateView builds the views and fetches a
 * first page only while nothing is loaded, so a recreated view keeps its list. Each fetch returns
 * through a Handler on the main thread, where addPage parses the reply, grows the list and
 * refreshes the header, the empty text and the adapter. The loading flag stops a second fetch
 * before the first answers, and numLoaded is both the count of real citations and the next start
 * offset.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the citations of a search (searchData) or of a feed (feedUrl), a page at a time: the
 * service answers {"total":n,"citations":[...]} for "&start=<n>", and a "load more" row fetches
 * the next page. A saved-search feed opened with its search starts with a row that runs the full
 * search. A tap on a citation marks it seen and sends it to the list item click handler (arg1 is
 * the UIMode ordinal); swiping a row aside shows its favorite and tag buttons.
 */
public class MedlResultsFrag extends Fragment {
	/**
	 * Argument keys read in onCreate; PARAM_LIST_TYPE holds a CitListType ordinal.
	 */
	public static final String PARAM_MEDL_CAT = "medlCat";
	public static final String PARAM_SEARCH_DATA = "searchData";
	public static final String PARAM_FEED_URL = "feedUrl";
	public static final String PARAM_LIST_TOP_TEXT = "listTopText";
	public static final String PARAM_LIST_TYPE = "listType";

	public enum CitListType { search_results, foru_feed, journal_article_list };

	private MedlineCategory mCat;
	private SearchData searchData;
	private String feedUrl;
	private String listTopText;
	private CitListType listType = CitListType.search_results;
	private Handler listItemClickHandler = null;

	/**
	 * Adapter positions are indexes into this list; load-more and search-string rows are Citation
	 * objects among the real ones.
	 */
	private ArrayList<Citation> citations = new ArrayList<Citation>();
	/**
	 * Counts only citations received from the server, never placeholder rows, and is sent as the
	 * start of the next page.
	 */
	private int numLoaded = 0;
	private int total = 0;
	/**
	 * True from sending a page request until its answer is handled.
	 */
	private boolean loading = false;

	private ResultsAdapter ra = null;
	private TextView headerTV, emptyTV;
	private RelativeLayout pbrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			mCat = b.getParcelable(PARAM_MEDL_CAT);
			searchData = b.getParcelable(PARAM_SEARCH_DATA);
			feedUrl = b.getString(PARAM_FEED_URL);
			listTopText = b.getString(PARAM_LIST_TOP_TEXT);
			// With no value the ordinal defaults to 0, search_results; an ordinal beyond the enum
			// throws ArrayIndexOutOfBoundsException.
			listType = CitListType.values()[b.getInt(PARAM_LIST_TYPE, 0)];
		}
		// Added before any page, so this row stays first and pages are appended after it.
		if (feedUrl != null && searchData != null) {
			// a saved search's feed: its first row runs the full search
			citations.add(new Citation(searchData.getDisplayString(), true));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rl = (ViewGroup) inflater.inflate(R.layout.medl_results_frag_rl, container, false);
		headerTV = (TextView) rl.findViewById(R.id.header_tv);
		emptyTV = (TextView) rl.findViewById(R.id.empty_tv);
		pbrl = (RelativeLayout) rl.findViewById(R.id.pbrl);

		RecyclerView rv = (RecyclerView) rl.findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(getContext()));
		ra = new ResultsAdapter();
		rv.setAdapter(ra);
		// Only citation rows (view type 0) swipe: fg_rl slides away to reveal the bg_ll buttons.
		// Dismissal does nothing, so no row is ever removed.
		rv.addOnItemTouchListener(new SwipeableRecyclerMultiViewTouchListener(getContext(), rv, R.id.fg_rl, R.id.bg_ll,
				new SwipeableRecyclerMultiViewTouchListener.SwipeListener() {
					@Override
					public void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions) { }

					@Override
					public boolean canSwipe(int position) {
						return ra.getItemViewType(position) == 0;
					}
				}));

		setHeader();
		// The fields outlive the view, so after recreation the loaded rows are reused; a failed
		// first page leaves numLoaded at 0 and is tried again.
		if (numLoaded == 0) {
			loadPage();
		}
		return rl;
	}

	public void setListItemClickHandler(Handler h) {
		listItemClickHandler = h;
	}

	/**
	 * Redraws the rows, e.g. after favorites changed in a citation opened from the list.
	 */
	public void notifyDataSetChanged() {
		if (ra != null) {
			ra.notifyDataSetChanged();
		}
	}

	private void setHeader() {
		String top = (listTopText != null) ? listTopText
				: (searchData != null) ? searchData.getDisplayString() : "";
		// For example, top text "asthma" with total 42 shows "asthma (42)"; before any answer only
		// the text shows.
		headerTV.setText((numLoaded > 0 || total > 0) ? top + " (" + total + ")" : top);
	}

	private String getPageUrl(int start) {
		// The offset is appended with '&', so the feed URL must already carry a query string.
		if (feedUrl != null) {
			return feedUrl + "&start=" + start;
		}
		// Search URL: category base, customer key, the search's parameters and the start offset.
		return mCat.getBaseUrl() + "search?ck=" + PropsLoader.getProperties(getContext()).getCustomerKey()
				+ "&" + searchData.getUrlParamsString() + "&start=" + start;
	}

	private void loadPage() {
		// Skips the request while one is running or when there is neither a feed nor a search.
		if (loading || (feedUrl == null && searchData == null)) {
			return;
		}
		loading = true;
		// The progress overlay covers only the first page; later pages load behind the load-more
		// row.
		if (numLoaded == 0) {
			pbrl.setVisibility(View.VISIBLE);
		}
		// numLoaded is the offset: after 20 citations the next request asks for start=20.
		PalmHelper.getWebDataInThread(getPageUrl(numLoaded), new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Cleared before the context check, so a detached fragment can still fetch later;
				// when detached, the answer is dropped and the list stays unchanged.
				loading = false;
				if (getContext() == null) {
					return false;
				}
				pbrl.setVisibility(View.GONE);
				addPage((String) msg.obj);
				return false;
			}
		}));
	}

	/**
	 * Adds the page's citations in place of the "load more" row, and a new "load more" row while
	 * citations remain on the server.
	 */
	private void addPage(String jsonStr) {
		// A load-more row, when present, is always last; removing it first puts the new citations
		// where it stood.
		int last = citations.size() - 1;
		boolean hadMore = false;
		if (last >= 0 && citations.get(last).isLoadMoreNode()) {
			citations.remove(last);
			hadMore = true;
		}
		boolean failed = true;
		if (jsonStr != null) {
			try {
				JSONObject jo = new JSONObject(jsonStr);
				// A missing total or citations key throws JSONException and leaves failed true.
				total = jo.getInt("total");
				JSONArray ja = jo.getJSONArray("citations");
				for (int i = 0; i < ja.length(); i++) {
					citations.add(new Citation(ja.getJSONObject(i)));
				}
				numLoaded += ja.length();
				// With total 45 and pages of 20, load-more rows follow the first two pages and
				// none the third. An empty page also adds none, so a total the server never
				// reaches cannot repeat requests.
				if (ja.length() > 0 && numLoaded < total) {
					citations.add(new Citation());
				}
				failed = false;
			} catch (JSONException e) {
				android.util.Log.e("MedlResultsFrag", "addPage: " + e.getMessage());
			}
		}
		// On failure the load-more row comes back so the user can retry; a failed first page has
		// no such row and only shows the empty text.
		if (failed && hadMore) {
			citations.add(new Citation());
			Toast.makeText(getContext(), R.string.medl_results_failed, Toast.LENGTH_SHORT).show();
		}
		// The text is set every time but shown only while no citation has loaded, reading "failed"
		// after an error and "none" otherwise.
		emptyTV.setText(failed ? R.string.medl_results_failed : R.string.medl_results_none);
		emptyTV.setVisibility(numLoaded == 0 ? View.VISIBLE : View.GONE);
		setHeader();
		ra.notifyDataSetChanged();
	}

	/**
	 * Three row kinds: load-more fetches a page; the search-string row sends searchData with arg1
	 * left at 0; a citation row sends the Citation with the citation_view ordinal.
	 */
	private void onCitationClick(int position) {
		Citation cit = citations.get(position);
		if (cit.isLoadMoreNode()) {
			loadPage();
		} else if (cit.isSearchStringNode()) {
			if (listItemClickHandler != null) {
				Message m = new Message();
				m.obj = searchData;
				listItemClickHandler.sendMessage(m);
			}
		} else {
			// Marked seen before redrawing, so the title takes the seen colour.
			cit.setSeen();
			ra.notifyItemChanged(position);
			if (listItemClickHandler != null) {
				Message m = new Message();
				m.obj = cit;
				m.arg1 = MedlCitationFrag.UIMode.citation_view.ordinal();
				listItemClickHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Both colours share one try, so an invalid foreground also skips the background.
	 */
	private static void setColors(TextView tv, String fg, String bg) {
		try {
			if (fg != null) tv.setTextColor(Color.parseColor(fg.trim()));
			if (bg != null) tv.setBackgroundColor(Color.parseColor(bg.trim()));
		} catch (IllegalArgumentException e) {
			// an unknown colour keeps the default
		}
	}

	private static void setTextOrHide(TextView tv, String text) {
		tv.setText(text);
		// Null or empty text hides the view so it takes no space.
		tv.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
	}

	private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public int getItemViewType(int position) {
			Citation c = citations.get(position);
			// Type 1 uses the link layout for placeholder rows; type 0 is a real citation, and
			// only it can swipe.
			return (c.isLoadMoreNode() || c.isSearchStringNode()) ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			if (viewType == 1) {
				return new LinkViewHolder(li.inflate(R.layout.medl_results_list_link_fl, parent, false));
			}
			return new CitationViewHolder(li.inflate(R.layout.medl_results_list_item_fl, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof CitationViewHolder) {
				((CitationViewHolder) holder).bind(citations.get(position));
			} else {
				Citation c = citations.get(position);
				((LinkViewHolder) holder).tv.setText(c.isLoadMoreNode()
						? getString(R.string.medl_load_more)
						: getString(R.string.medl_run_search, c.getSearchStringForList()));
			}
		}

		@Override
		public int getItemCount() {
			return citations.size();
		}
	}

	private class LinkViewHolder extends RecyclerView.ViewHolder {
		private TextView tv;

		LinkViewHolder(View v) {
			super(v);
			tv = (TextView) v.findViewById(R.id.tv);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps during a pending layout give NO_POSITION and are ignored.
					int pos = getAdapterPosition();
					if (pos != RecyclerView.NO_POSITION) onCitationClick(pos);
				}
			});
		}
	}

	private class CitationViewHolder extends RecyclerView.ViewHolder {
		private TextView journalTV, titleTV, authorsTV, sourceTV, abstractTV, fullTextTV;
		private ImageView favMarkIV, favIV, tagIV;
		private Citation cit;

		CitationViewHolder(View v) {
			super(v);
			journalTV = (TextView) v.findViewById(R.id.journal_code_tv);
			titleTV = (TextView) v.findViewById(R.id.title_tv);
			authorsTV = (TextView) v.findViewById(R.id.authors_tv);
			sourceTV = (TextView) v.findViewById(R.id.source_tv);
			abstractTV = (TextView) v.findViewById(R.id.abstract_tv);
			fullTextTV = (TextView) v.findViewById(R.id.fulltext_tv);
			favMarkIV = (ImageView) v.findViewById(R.id.fav_mark_iv);
			favIV = (ImageView) v.findViewById(R.id.fav_iv);
			tagIV = (ImageView) v.findViewById(R.id.tag_iv);

			v.findViewById(R.id.fg_rl).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = getAdapterPosition();
					if (pos != RecyclerView.NO_POSITION) onCitationClick(pos);
				}
			});
			favIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Context c = getContext();
					// Favorite state is checked again after the change so the mark follows the
					// stored result.
					if (cit.isFavorited(c)) {
						MedlCitationFrag.removeFavoriteCitation(c, cit, tagIV, favIV, tagIV, true);
					} else {
						MedlCitationFrag.addFavoriteCitation(c, cit, favIV, tagIV, true);
					}
					favMarkIV.setVisibility(cit.isFavorited(c) ? View.VISIBLE : View.GONE);
				}
			});
			tagIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity a = getActivity();
					// The record is built from the citation bound at tap time, since holders are
					// reused.
					new TagDialogView(a, new FavMedRecord(a, cit)).show(a, null);
				}
			});
			fullTextTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The button shows only when hasFullText; a JSONException from
						// getFirstFullText is just logged.
						UBUrl.webLaunch(cit.getFirstFullText().getUrl(), getActivity());
					} catch (JSONException e) {
						android.util.Log.e("MedlResultsFrag", "full text: " + e.getMessage());
					}
				}
			});
		}

		/**
		 * Holders are reused, so every view state is set on each bind, in both its shown and
		 * hidden cases.
		 */
		void bind(Citation c) {
			cit = c;
			Context ctx = getContext();

			setTextOrHide(journalTV, c.getJournalCode());
			setColors(journalTV, c.getJournalFGColor(), c.getJournalBGColor());

			titleTV.setText(c.getDisplayString());
			// Resets what setColors may have left from an earlier citation. Seen titles keep the
			// fixed seen colour and skip the citation's own colours.
			titleTV.setBackgroundColor(Color.TRANSPARENT);
			titleTV.setTextColor(getResources().getColor(c.getSeen() ? R.color.medl_seen_title_color : R.color.medl_title_color));
			if (!c.getSeen()) {
				setColors(titleTV, c.getTitleFGColor(), c.getTitleBGColor());
			}

			setTextOrHide(authorsTV, c.getAuthors());
			String pubType = c.getPubType();
			// Source "Heart J" with type "Review" gives "Heart J  [Review]"; a null source and
			// empty type give "", which hides the view.
			setTextOrHide(sourceTV, (c.getSource() == null ? "" : c.getSource())
					+ (pubType == null || pubType.length() == 0 ? "" : "  [" + pubType + "]"));
			setTextOrHide(abstractTV, c.getAbstractOrConclusion());
			fullTextTV.setVisibility(c.hasFullText() ? View.VISIBLE : View.GONE);

			boolean fav = c.isFavorited(ctx);
			favMarkIV.setVisibility(fav ? View.VISIBLE : View.GONE);
			favIV.setImageResource(fav ? R.drawable.btn_medl_results_list_fav_on : R.drawable.btn_medl_results_list_fav_off);
			tagIV.setImageResource(R.drawable.btn_medl_results_list_tag_off);
			// The tag button shows only for favorited citations.
			tagIV.setVisibility(fav ? View.VISIBLE : View.GONE);
		}
	}
}
