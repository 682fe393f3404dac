/*
 * Hosts the interaction checker. It reads the category from its starting Intent, titles the action
 * bar with it and hands the screen to a DIFView. Notices of changed counts from the adapter go
 * straight to that view. Back first asks the view to step back, and the up arrow ends the
 * activity.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;

/**
 * The drug-interaction checker of a drug-interactions category (extra dif_category): drug
 * selection, the interactions of the chosen drugs and their additive effects, in a DIFView.
 */
public class DIFActivity extends UBActivity implements InteractionListAdapter.InteractionsChangedListener {

	private DIFView difView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting Intent must carry this extra, and DIFDB.getInstance reads the same extra to
		// find the database.
		ContentCategory category = getIntent().getParcelableExtra(IntentExtraField.dif_category.name());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(category.getName());

		difView = new DIFView(this, category);
		setContentView(difView);
	}

	public void onInteractionsChanged(int numInteractions, int numSelectedDrugs) {
		difView.onInteractionsChanged(numInteractions, numSelectedDrugs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves a single drug's view or another page for the drug selection.
		if (keyCode == KeyEvent.KEYCODE_BACK && difView.goBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes the checker outright, rather than stepping back through DIFView's pages as
			// Back does.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Display form of a drug name or class as the data holds it: underscores become spaces and the
	 * first letter a capital, e.g. "warfarin" gives "Warfarin".
	 */
	public static String drugReplaces(String s) {
		String r = s.replace('_', ' ').trim();
		// An empty or all-blank input returns an empty string instead of failing on charAt. For
		// example, "beta_blockers" gives "Beta blockers".
		return r.length() == 0 ? r : Character.toUpperCase(r.charAt(0)) + r.substring(1);
	}
}
