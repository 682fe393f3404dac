/*
 * Builds and drives the search pane inside the view group given at construction; setup must run
 * before any other call, since it looks up the query field and pager and installs every listener.
 * Typing enables or disables the forms' search buttons through the pager adapter. A search button
 * or the keyboard's search action ends in searchButtonClick, which posts the current form's
 * SearchData to the search handler. In the prime layout, tab taps go through selectPrimeTab, which
 * flips the ViewFlipper, adds the journals or profile fragment the first time, redraws the tab
 * labels and posts the tab's ordinal to the tab handler.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;

/**
 * The search pane: the query field above a ViewPager of the Classic and Clinical search forms,
 * whose search buttons call searchButtonClick. In the prime layout it also has bottom tabs that
 * flip the pane between search, the For You info, My Journals and the profile.
 */
public class MedlSearchContainer {
	/**
	 * The order of the constants serves as an index: it must match TAB_IDS, the ViewFlipper's
	 * child order and the what value the tab handler receives, e.g. journals is 2.
	 */
	public enum PrimeTab { search, foru, journals, profile };

	/**
	 * Indexed by PrimeTab ordinal, so an entry here needs a tab constant in the same position.
	 */
	private static final int[] TAB_IDS = { R.id.tab_search_tv, R.id.tab_foru_tv, R.id.tab_journals_tv, R.id.tab_profile_tv };
	private static final String JOURNALS_FRAG_TAG = "MSC_JOURNALS_FRAG";
	private static final String PROFILE_FRAG_TAG = "MSC_PROFILE_FRAG";

	private ViewGroup vg;
	private Activity activity;
	private FragmentManager fm;
	private MedlineCategory mc;
	private boolean isPrime = false;
	private EditText queryET;
	private ViewPager vp;
	private MedlSearchFragPagerAdapter adapter;
	/**
	 * Stays null outside the prime layout; only the prime branch of setup sets it, and only the
	 * tab listeners set there reach selectPrimeTab.
	 */
	private ViewFlipper vf = null;
	private PrimeTab curTab = PrimeTab.search;
	private Handler searchButtonHandler = null;
	private Handler bottomTabButtonHandler = null;

	public MedlSearchContainer(ViewGroup vg) {
		this.vg = vg;
	}

	public void setup(Activity activity, FragmentManager fm, MedlineCategory mc, boolean isPrime) {
		this.activity = activity;
		this.fm = fm;
		this.mc = mc;
		this.isPrime = isPrime;

		queryET = (EditText) vg.findViewById(R.id.query_et);
		vp = (ViewPager) vg.findViewById(R.id.vp);
		adapter = new MedlSearchFragPagerAdapter(fm, this);
		vp.setAdapter(adapter);

		queryET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed so a query of only spaces keeps the buttons disabled, the same test
				// searchButtonClick and hasQuery apply.
				adapter.setSearchButtonEnabled(s.toString().trim().length() > 0);
			}
		});
		queryET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; returning false for other actions leaves
				// them to the field's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonClick(v);
					return true;
				}
				return false;
			}
		});

		if (isPrime) {
			vf = (ViewFlipper) vg.findViewById(R.id.vf);
			for (final PrimeTab tab : PrimeTab.values()) {
				vg.findViewById(TAB_IDS[tab.ordinal()]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPrimeTab(tab);
					}
				});
			}
			// the badges follow each new load of the profile
			ForuProfile fp = ForuProfile.getInstance(activity);
			// Removing whatever is held under this class's name before adding a listener under
			// that same name keeps a repeated setup from stacking listeners.
			fp.removeListener(MedlSearchContainer.class.getName());
			fp.addListener(MedlSearchContainer.class.getName(), new ForuProfile.ForuProfileChangedListener() {
				@Override
				public void onForuProfileChanged(int aFeedType, int aCount) {
					updatePrimeViews();
				}
			});
			// Draws the labels once at setup, before any profile change arrives.
			updatePrimeViews();
		}
	}

	public void setSearchButtonHandler(Handler h) {
		searchButtonHandler = h;
	}

	public void setBottomTabButtonHandler(Handler h) {
		bottomTabButtonHandler = h;
	}

	/**
	 * Sends the search of the form on show, with the query typed, to the search button handler.
	 */
	public void searchButtonClick(View v) {
		String query = queryET.getText().toString().trim();
		if (query.length() == 0) { // no words, nothing to search
			return;
		}
		// The adapter builds the SearchData from the form on the pager's current page and the
		// trimmed query.
		SearchData sd = adapter.getSearchData(vp.getCurrentItem(), query);
		// With no handler set, the search is built but nothing is sent.
		if (searchButtonHandler != null) {
			Message m = new Message();
			m.obj = sd;
			searchButtonHandler.sendMessage(m);
		}
	}

	/** True once words are typed: with none there is nothing to search. */
	public boolean hasQuery() {
		return queryET.getText().toString().trim().length() > 0;
	}

	/**
	 * Marks the selected bottom tab and shows the profile's badges on the For You and My Journals
	 * tabs.
	 */
	public void updatePrimeViews() {
		if (!isPrime) {
			return;
		}
		ForuProfile fp = ForuProfile.getInstance(activity);
		// The count feeds the journals label: with 3 it reads as that label plus " (3)", with 0 as
		// the plain label; the foru label gets a trailing bullet while the timeline is flagged as
		// updated.
		int journalsUpdated = fp.getTotalUpdatedForU();
		for (PrimeTab tab : PrimeTab.values()) {
			TextView tv = (TextView) vg.findViewById(TAB_IDS[tab.ordinal()]);
			tv.setSelected(tab == curTab);
		}
		((TextView) vg.findViewById(R.id.tab_foru_tv)).setText(fp.getTimelineUpdated()
				? activity.getString(R.string.medl_tab_foru) + " \u2022" : activity.getString(R.string.medl_tab_foru));
		((TextView) vg.findViewById(R.id.tab_journals_tv)).setText(journalsUpdated > 0
				? activity.getString(R.string.medl_tab_journals) + " (" + journalsUpdated + ")" : activity.getString(R.string.medl_tab_journals));
	}

	private void selectPrimeTab(PrimeTab tab) {
		curTab = tab;
		vf.setDisplayedChild(tab.ordinal());
		// Each fragment is added only the first time its tab is shown; later the tag lookup finds
		// it, and if the add failed the next tap tries again.
		if (tab == PrimeTab.journals && fm.findFragmentByTag(JOURNALS_FRAG_TAG) == null) {
			MedlJournalsFrag mjf = new MedlJournalsFrag();
			Bundle b = new Bundle();
			b.putParcelable(MedlJournalsFrag.PARAM_MEDL_CAT, mc);
			mjf.setArguments(b);
			addFrag(R.id.journals_fl, mjf, JOURNALS_FRAG_TAG);
		} else if (tab == PrimeTab.profile && fm.findFragmentByTag(PROFILE_FRAG_TAG) == null) {
			addFrag(R.id.profile_fl, new MedlProfileFrag(), PROFILE_FRAG_TAG);
		}
		if (tab == PrimeTab.foru) {
			// Clearing the flag before updatePrimeViews removes the bullet from the foru label as
			// soon as that tab opens.
			ForuProfile.getInstance(activity).setTimelineUpdated(false);
		}
		updatePrimeViews();

		if (bottomTabButtonHandler != null) {
			// The handler gets the tab's ordinal as what, e.g. 3 for profile.
			bottomTabButtonHandler.sendEmptyMessage(tab.ordinal());
		}
	}

	private void addFrag(int containerId, Fragment f, String tag) {
		try {
			// commit throws IllegalStateException once the activity has saved its state; the error
			// is only logged and the fragment is not added.
			fm.beginTransaction().add(containerId, f, tag).commit();
		} catch (IllegalStateException ise) {
			android.util.Log.e("jjj", "MedlSearchContainer addFrag: " + ise.toString());
		}
	}
}
