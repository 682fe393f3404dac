/*
 * Builds a two-pane tablet screen for searching citations. The left pane holds either the search
 * container or the journals list, chosen from the launching intent's extras. Every fragment the
 * left pane asks for is pushed onto the right pane's back stack through pushFrag. Messages arrive
 * on Handler callbacks, so a search, a result click, a journal click or a journal page request all
 * end in a push. The fragTags stack mirrors the pushed tags so that back presses and result
 * callbacks can find the fragment on top.
 */
package com.quanetix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuJournal;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.view.InAppWebView;

import java.util.Stack;

public class MedlineTabActivity extends UBActivity implements MedlSearchFrag.OnFragmentInteractionListener {

	private static final String MJF_TAG = "MJF_TAG";
	private static final String JOURNAL_SUB_FRAG_TAG = "JOURNAL_SUB_FRAG_TAG";

	protected MedlineCategory mc = null;
	protected MedlSearchContainer msc = null;
	/**
	 * Holds one tag per pushFrag call, pushed there and popped in onBackPressed, so peek() gives
	 * the tag of the latest pushed fragment.
	 */
	private Stack<String> fragTags = new Stack<>();
	/**
	 * Taken from the medl_journals extra; when true, the left pane shows the journals list instead
	 * of the search container.
	 */
	private boolean journals = false;
	/**
	 * Receives a SearchData as msg.obj from the search container's search button and opens a plain
	 * results list for it.
	 */
	private Handler searchButtonHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			SearchData sd = (SearchData)msg.obj;

			pushResultsFrag(sd, null, null, 0, null);

			return false;
		}
	});

	/**
	 * Serves both results lists and citation pages: a SearchData opens a further results list,
	 * while a Citation opens a citation page in the UIMode whose ordinal is in arg1.
	 */
	private Handler resultListItemClickHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Object obj = msg.obj;
			if (obj instanceof SearchData) {
				SearchData sd = (SearchData) obj;
				pushResultsFrag(sd, null, null, 0, null);

			} else if (obj instanceof Citation) {
				Citation cit = (Citation)obj;
				int ord = msg.arg1;
				// arg1 must be a valid UIMode ordinal, otherwise values()[ord] throws
				// ArrayIndexOutOfBoundsException.
				MedlCitationFrag.UIMode md = MedlCitationFrag.UIMode.values()[ord];

				pushCitationFrag(cit, md);
			}

			return false;
		}
	});

	/**
	 * Expects a ForuJournal under the "foruJournal" key of the message data, and opens that
	 * journal's feed under its name as a journal_article_list.
	 */
	private Handler journalClickHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			ForuJournal j = b.getParcelable("foruJournal");

			Context c = getApplicationContext();
			pushResultsFrag(null, j.getFeedUrl(c), j.getString("name"), MedlResultsFrag.CitListType.journal_article_list.ordinal(), null);

			return false;
		}
	});

	/**
	 * msg.obj carries the page address that opens in a JournalSubFrag.
	 */
	private Handler journalSubsHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String url = (String)msg.obj;
			pushJournalSubFrag(url);

			return false;
		}
	});

	private ActionMode curActionMode = null;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The prime subclass sets its own content view and calls initMedlTabActivity(true) later,
		// after sign-in and splash checks, so only the plain activity builds the split view here.
		if (!(this instanceof MedlineTabPrimeActivity)) {
			setContentView(R.layout.medl_tablet_split_view_ll);
			initMedlTabActivity(false);
		}
	}

	@SuppressLint("InflateParams")
	protected void initMedlTabActivity(boolean isPrime) {
		Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(tb);

		Bundle args = getIntent().getExtras();
		if (args != null) {
			ViewGroup lvfl = (ViewGroup)findViewById(R.id.left_view_fl);

			mc = (MedlineCategory)args.get(IntentExtraField.category.name());

			Parcelable search_data = args.getParcelable(IntentExtraField.search_data.name());
			int medl_cit_list_type = args.getInt(IntentExtraField.medl_cit_list_type.name(), -1);
			String medl_url = args.getString(IntentExtraField.medl_url.name());
			journals = args.getBoolean(IntentExtraField.medl_journals.name(), false);

			Button homeB = (Button) findViewById(R.id.home_b);
			if (homeB != null)
				setHomeOnClickListener(homeB, this);

			Parcelable cit_parcelable = args.getParcelable(IntentExtraField.medline_citation.name());

			// The prime layout is inflated for the left pane when isPrime is true, and the plain
			// search layout otherwise.
			int presLay = isPrime ? R.layout.medl_prime_layout_vf : R.layout.medl_search_activity_rl;

			ViewGroup ll = null;

			LayoutInflater li = getLayoutInflater();

			if (journals) {
				ll = (ViewGroup) li.inflate(R.layout.medl_tablet_frag_w_toolbar, null);
				lvfl.addView(ll);

				MedlJournalsFrag mjf = new MedlJournalsFrag();
				Bundle b = new Bundle();
				b.putParcelable(MedlJournalsFrag.PARAM_MEDL_CAT, mc);
				mjf.setArguments(b);

				android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();

				try {
					supMgr.beginTransaction().add(R.id.tablet_frag_fl, mjf, MJF_TAG).commit();
				} catch (IllegalStateException ise) {
					Log.e("jjj", "medline tab activity journals frag: " + ise.toString());
				}

				// The journals list reports clicks to journalClickHandler and page requests to
				// journalSubsHandler, both of which push onto the right pane.
				mjf.setJournalClickHandler(journalClickHandler);
				mjf.setJournalSubsHandler(journalSubsHandler);

				if (isPrime) {
					Toolbar tbs = (Toolbar)ll.findViewById(R.id.toolbar);
					tbs.setVisibility(View.GONE);
				}

				// Setting ll to null keeps the search-container block below from running, because
				// the left pane already holds the journals list.
				ll = null;
			} else {
				String title;

				if (MedlResultsFrag.CitListType.foru_feed.ordinal() == medl_cit_list_type) {
					// A For You feed without search data shows the info layout on the left and the
					// feed on the right. With search data, the search layout is inflated and the
					// results are titled "Results".
					if (search_data == null) {
						ll = (ViewGroup) li.inflate(R.layout.medl_tablet_foru_info, null);
						lvfl.addView(ll);

						title = "For You";
						ll = null;
					} else {
						ll = (ViewGroup) li.inflate(presLay, null);
						title = "Results";
					}

					pushResultsFrag((SearchData)search_data, medl_url, title, MedlResultsFrag.CitListType.foru_feed.ordinal(), null);

				} else {
					ll = (ViewGroup) li.inflate(presLay, null);

					if (cit_parcelable != null) {
						pushCitationFrag((Citation) cit_parcelable, MedlCitationFrag.UIMode.citation_view);
					} else if (search_data != null) {
						pushResultsFrag((SearchData) search_data, null, null, 0, null);
					} else if (medl_url != null) { // a journal's articles, under its name
						pushResultsFrag(null, medl_url, args.getString(IntentExtraField.medl_title.name()), medl_cit_list_type, null);
					}
				}
			}

			// Only the search-layout branches reach here with a view. The container is built
			// around that view and its search button is wired to searchButtonHandler.
			if (ll != null) {
				lvfl.addView(ll);
				msc = new MedlSearchContainer(ll);
				msc.setup(this, getSupportFragmentManager(), mc, isPrime);
				msc.setSearchButtonHandler(searchButtonHandler);

				if (isPrime) {
					Toolbar tbs = (Toolbar)ll.findViewById(R.id.toolbar);
					tbs.setVisibility(View.GONE);
				}
			}

			ActionBar ab = getSupportActionBar();
			if (null != ab) {
				ab.setTitle("");
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		MedlineActivity.startRoutine(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 7, if the top fragment is a citation page, only its notes are
		// refreshed, and neither the prime views nor super are updated.
		if (requestCode == 7) {
			String topTag = fragTags.peek();
			android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();
			Fragment f = supMgr.findFragmentByTag(topTag);

			if (f != null && f instanceof MedlCitationFrag) {
				MedlCitationFrag mcf = (MedlCitationFrag)f;
				mcf.updateNotes();
				return;
			}
		}
		
		// msc exists only when the search container was built, so the journals and For You info
		// layouts skip this refresh.
		if (msc != null) {
			msc.updatePrimeViews();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The toolbar's up button closes the whole activity rather than popping a fragment.
		if (itemId == android.R.id.home) {
			finish();

			return true;
		} else if (itemId == R.id.action_info) {
			MedlineActivity.showTipsDialog(this, mc, "Prime Search Tips", "medl_searchtips");

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.medl_menu, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();

		// All results lists still on the stack are told to refresh before the back press removes
		// the top one.
		for (String tag : fragTags) {
			Fragment f = supMgr.findFragmentByTag(tag);
			if (f != null && f instanceof MedlResultsFrag) {
				MedlResultsFrag mrf = (MedlResultsFrag)f;
				mrf.notifyDataSetChanged();
			}
		}

		// Popping keeps fragTags in step with the back-stack entry that super.onBackPressed
		// removes, and the size check keeps an empty stack from throwing.
		if (fragTags.size() > 0)
			fragTags.pop();

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a citation page reacts to rotation, showing its header title in landscape and
		// hiding it otherwise.
		Fragment f = getTopFrag();
		if (f == null)
			return;

		if (f instanceof MedlCitationFrag) {
			MedlCitationFrag mcf = (MedlCitationFrag)f;
			boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			mcf.showOrHideHeaderTitle(landscape);
		}
	}

	/**
	 * feedUrl, foruTitle and listType reach the fragment only when feedUrl is non-null. A plain
	 * search such as (sd, null, null, 0, null) therefore passes just the category and the search
	 * data. A null fragTag makes pushFrag pick a numbered tag.
	 */
	protected void pushResultsFrag(SearchData sd, String feedUrl, String foruTitle, int listType, String fragTag) {
		MedlResultsFrag mrf = new MedlResultsFrag();

		Bundle b = new Bundle();
		b.putParcelable(MedlResultsFrag.PARAM_MEDL_CAT, mc);
		b.putParcelable(MedlResultsFrag.PARAM_SEARCH_DATA, sd);

		if (feedUrl != null) {
			b.putString(MedlResultsFrag.PARAM_FEED_URL, feedUrl);
			b.putString(MedlResultsFrag.PARAM_LIST_TOP_TEXT, foruTitle);
			b.putInt(MedlResultsFrag.PARAM_LIST_TYPE, listType);
		}

		mrf.setArguments(b);
		mrf.setListItemClickHandler(resultListItemClickHandler);

		pushFrag(mrf, fragTag);
	}

	private void pushCitationFrag(Citation cit, MedlCitationFrag.UIMode md) {
		MedlCitationFrag mcf = new MedlCitationFrag();

		Bundle b = new Bundle();
		b.putParcelable(MedlCitationFrag.PARAM_MEDL_CAT, mc);
		b.putParcelable(MedlCitationFrag.PARAM_CITATION, cit);
		b.putInt(MedlCitationFrag.PARAM_UI_MODE_ORD, md.ordinal());

		mcf.setArguments(b);
		mcf.setResultsLinkHandler(resultListItemClickHandler);

		// When the citation page intercepts a request, the journals list, if present, rebuilds its
		// view.
		mcf.setInterceptRequestHandler(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();
				MedlJournalsFrag mjf = (MedlJournalsFrag)supMgr.findFragmentByTag(MJF_TAG);
				if (mjf != null) {
					mjf.initView(MedlineTabActivity.this);
				}

				return false;
			}
		}));

		pushFrag(mcf, null);
	}

	/**
	 * An earlier journal page under the same tag is removed first, so the fixed tag finds the new
	 * page.
	 */
	private void pushJournalSubFrag(String url) {
		android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();

		Fragment f = supMgr.findFragmentByTag(JOURNAL_SUB_FRAG_TAG);
		if (f != null) {
			try {
				supMgr.beginTransaction().remove(f).commit();
			} catch (IllegalStateException ise) {
				Log.e("jjj", "pushJournalSubFrag in medline tab activity: " + ise.toString());
			}
		}

		JournalSubFrag jsf = new JournalSubFrag();
		Bundle b = new Bundle();
		b.putString(JournalSubFrag.PARAM_URL, url);

		jsf.setArguments(b);

		pushFrag(jsf, JOURNAL_SUB_FRAG_TAG);
	}

	/**
	 * Adds f to the right pane and records it on the back stack under the same name as its tag,
	 * which lets getTopFrag look it up by the back-stack entry name. Without a given tag, the
	 * entry count is used: with 2 entries, the tag is "frag2".
	 */
	private void pushFrag(Fragment f, String tag) {
		android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();
		int backStackEntryCnt = supMgr.getBackStackEntryCount();

		if (tag == null) {
			tag = "frag" + backStackEntryCnt;
		}

		try {
			supMgr.beginTransaction().add(R.id.right_view_rl, f, tag).addToBackStack(tag).commit();
		} catch (IllegalStateException ise) {
			Log.e("jjj", "pushFrag in medline tab activity: " + ise.toString());
		}
		fragTags.push(tag);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// The system's default items are cleared, so only this activity's menu is shown.
		Menu m = mode.getMenu();
		if (m != null) {
			m.clear();
		}

		// The menu is inflated only when no action mode is current; onActionModeFinished resets
		// curActionMode to null, so the next mode inflates it again.
		if (curActionMode == null) {
			// store a reference to the current action mode for later use
			curActionMode = mode;

            try {
                // The note item is shown only when hasNotesResource allows it, and the fts and
                // glimpse items are always hidden.
                boolean isNoteVis = UBActivity.hasNotesResource(this);

                MenuInflater inflater = new MenuInflater(this);
                inflater.inflate(R.menu.rec_view_action, m);

                MenuItem mi1 = m.findItem(R.id.action_note);
                mi1.setVisible(isNoteVis);

                MenuItem mi2 = m.findItem(R.id.action_fts);
                mi2.setVisible(false);

                MenuItem mi3 = m.findItem(R.id.action_glimpse);
                mi3.setVisible(false);
            } catch (Exception e) {}
		}

		super.onActionModeStarted(mode);
	}

	/**
	 * Only a citation page on top receives the item. The action mode is then finished 50 ms later
	 * through a posted message, after the item has been handled.
	 */
	public void onContextualMenuItemClicked(MenuItem mi) {
		Fragment f = getTopFrag();
		if (f != null && f instanceof MedlCitationFrag) {
			MedlCitationFrag mcf = (MedlCitationFrag)f;
			mcf.onContextualMenuItemClicked(mi);
		}

		Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				if (curActionMode != null) {
					curActionMode.finish();
				}

				return false;
			}
		});
		h.sendEmptyMessageDelayed(0, 50);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		curActionMode = null;
		super.onActionModeFinished(mode);
	}

	/**
	 * Takes the name of the last back-stack entry and looks it up as a fragment tag, which works
	 * because pushFrag names every entry after its tag. It returns null when the back stack is
	 * empty.
	 */
	private Fragment getTopFrag() {
		android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();
		int bsec = supMgr.getBackStackEntryCount();
		if (bsec > 0) {
			FragmentManager.BackStackEntry bse = supMgr.getBackStackEntryAt(bsec - 1);
			return supMgr.findFragmentByTag(bse.getName());
		} else {
			return null;
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	/**
	 * Returns RESULT_FIRST_USER with the go_home extra set to its own name, finishes the given
	 * activity and then logs the home-button analytics event.
	 */
	public static void setHomeOnClickListener(Button btn, final Activity activity) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
				activity.setResult(RESULT_FIRST_USER, intent);
				activity.finish();

				UBAndroid app = (UBAndroid) activity.getApplication();
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.home_btn, "", getClass().getSimpleName(), "");
			}
		});
	}

	/**
	 * Shows one web page, taken from the url argument, filling the right pane. Whenever the page
	 * reports a link, and whenever the page's view is torn down, it asks the journals list to
	 * rebuild.
	 */
	public static class JournalSubFrag extends android.support.v4.app.Fragment {
		public static final String PARAM_URL = "url";

		private String url = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle b = getArguments();
			if (b != null) {
				url = b.getString(PARAM_URL);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			InAppWebView wv = new InAppWebView(getActivity(), url);

			wv.setLinkHandler(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					android.support.v4.app.FragmentManager supMgr = getFragmentManager();
					MedlJournalsFrag mjf = (MedlJournalsFrag) supMgr.findFragmentByTag(MJF_TAG);
					if (mjf != null) {
						mjf.initView(getActivity());
					}

					return false;
				}
			}));

			// the page fills the pane over the list it was opened from
			wv.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return wv.getView();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// on return the list is read again, with the journals followed or left on the page
			MedlJournalsFrag mjf = (MedlJournalsFrag) getFragmentManager().findFragmentByTag(MJF_TAG);
			// The isFinishing check skips the rebuild while the whole activity is closing.
			if (mjf != null && !getActivity().isFinishing()) {
				mjf.initView(getActivity());
			}
		}
	}
}
