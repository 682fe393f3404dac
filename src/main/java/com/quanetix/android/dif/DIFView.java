/*
 * Builds the checker's screen from dif_view. Three tab buttons switch a ViewFlipper between the
 * drug page, the interactions list and the effects list, and each switch is logged as an analytics
 * view. Every change of selection, single-drug mode or sort order goes through refresh, which
 * reloads the interaction adapter on a background thread and the effects adapter directly.
 * singleDrug chooses between the whole selection (null) and one drug, and goBack unwinds that mode
 * and the page before the activity handles Back itself.
 */
package com.quanetix.android.dif;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;

import java.util.ArrayList;

/**
 * The drug-interaction checker's three pages behind tabs: drug selection (DIFDrugsView), the
 * interactions of the chosen drugs (or of one of them alone) and their effects. A tapped
 * interaction opens its monograph.
 */
public class DIFView extends LinearLayout {

	/**
	 * These page indexes match the flipper's child order and the order of the tabs and PAGE_VIEWS
	 * arrays; the effects page is index 2.
	 */
	private static final int DRUGS = 0;
	private static final int INTERACTIONS = 1;
	private static final UBAndroid.AnalyticsView[] PAGE_VIEWS = {UBAndroid.AnalyticsView.drugselection_view,
			UBAndroid.AnalyticsView.druginteractions_view, UBAndroid.AnalyticsView.drugeffects_view};

	private UBActivity activity;
	private ContentCategory category;
	private ViewFlipper flipper;
	private Button[] tabs;
	private TextView bannerTV;
	private Button sortB;
	private ListView interactionsLV;
	private InteractionListAdapter interactionsAdapter;
	private EffectsListAdapter effectsAdapter;
	/**
	 * Toggled by the sort button and kept across refreshes.
	 */
	private InteractionListAdapter.Sort sort = InteractionListAdapter.Sort.SIGNIFICANCE;
	/**
	 * Null shows the whole selection. It is set by showSingleDrug and cleared by
	 * onSelectionChanged.
	 */
	private Drug singleDrug = null;
	private int medlBGColor;

	/**
	 * @param activity the host; it must implement InteractionListAdapter.InteractionsChangedListener
	 * and hand the calls on to {@link #onInteractionsChanged}
	 */
	public DIFView(UBActivity activity, ContentCategory category) {
		super(activity);
		this.activity = activity;
		this.category = category;
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.dif_view, this, true);
		medlBGColor = ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);

		flipper = findViewById(R.id.dif_vf);
		bannerTV = findViewById(R.id.dif_banner_tv);
		tabs = new Button[] {findViewById(R.id.dif_drugs_b), findViewById(R.id.dif_interactions_b), findViewById(R.id.dif_effects_b)};
		for (int i = 0; i < tabs.length; i++) {
			// A final copy of the index for the lambda, since the loop variable keeps changing.
			final int page = i;
			tabs[i].setOnClickListener(v -> showPage(page));
		}

		((DIFDrugsView) findViewById(R.id.dif_drugs_view)).init(activity, this);

		// The adapter is not attached to the list here; the done handler in refresh attaches it
		// after the first load.
		interactionsAdapter = new InteractionListAdapter(activity, null);
		interactionsLV = findViewById(R.id.dif_interactions_lv);
		interactionsLV.setOnItemClickListener((parent, view, pos, id) ->
				openMonograph((DrugInteractionItem) interactionsAdapter.getItem(pos)));
		sortB = findViewById(R.id.dif_sort_b);
		sortB.setOnClickListener(v -> {
			// Switches between the two orders and reloads.
			sort = (sort == InteractionListAdapter.Sort.SIGNIFICANCE) ? InteractionListAdapter.Sort.NAME
					: InteractionListAdapter.Sort.SIGNIFICANCE;
			refresh();
		});

		effectsAdapter = new EffectsListAdapter(activity, new ArrayList<EffectItem>(), null);
		((ListView) findViewById(R.id.dif_effects_lv)).setAdapter(effectsAdapter);

		// The first load runs before the drug page is shown, so the other pages are already
		// filling when opened.
		refresh();
		showPage(DRUGS);
	}

	/** The chosen drugs changed: show the interactions and effects of them all. */
	public void onSelectionChanged() {
		singleDrug = null;
		refresh();
	}

	/** Show the interactions and effects of one chosen drug alone. */
	public void showSingleDrug(Drug drug) {
		singleDrug = drug;
		refresh();
		showPage(INTERACTIONS);
	}

	/**
	 * Back from a single drug's view or another page to the drug selection.
	 * @return false when the drug selection of all drugs already shows
	 */
	public boolean goBack() {
		// Back reaches the activity only from the drug page of the whole selection.
		if (singleDrug == null && flipper.getDisplayedChild() == DRUGS)
			return false;
		// Leaving single-drug mode reloads the whole selection before returning to the drug page.
		if (singleDrug != null)
			onSelectionChanged();
		showPage(DRUGS);
		return true;
	}

	public void onInteractionsChanged(int numInteractions, int numSelectedDrugs) {
		// For example, 2 interactions and 3 chosen drugs give "2 " plus the plural word, a comma,
		// then dif_drugs_chosen filled with 3.
		bannerTV.setText(countText(numInteractions) + ", "
				+ activity.getString(R.string.dif_drugs_chosen, numSelectedDrugs));
	}

	private String countText(int n) {
		// 0 gives the nointeractions string, 1 uses the singular word, and any other count the
		// plural.
		if (n == 0)
			return activity.getString(R.string.nointeractions);
		return n + " " + activity.getString(n == 1 ? R.string.interaction : R.string.interactions);
	}

	private void refresh() {
		// The button names the order a tap would switch to, not the current one.
		sortB.setText(sort == InteractionListAdapter.Sort.SIGNIFICANCE ? R.string.dif_sort_name : R.string.dif_sort_significance);
		// the adapter has no list before its first load, so it is attached once that is done
		Handler done = new Handler(msg -> {
			if (interactionsLV.getAdapter() == null)
				interactionsLV.setAdapter(interactionsAdapter);
			return true;
		});
		if (singleDrug == null) {
			interactionsAdapter.refreshThreaded(sort, done);
		} else {
			final String name = DIFActivity.drugReplaces(singleDrug.getName());
			// msg.what carries the single drug's interaction count, shown after its display name.
			Handler banner = new Handler(msg -> {
				bannerTV.setText(name + ": " + countText(msg.what));
				return true;
			});
			interactionsAdapter.refreshWithSingleThreaded(singleDrug, sort, banner, done);
		}
		// Effects are reloaded synchronously in the same mode, with null meaning all chosen drugs.
		effectsAdapter.refresh(singleDrug);
	}

	private void showPage(int page) {
		flipper.setDisplayedChild(page);
		for (int i = 0; i < tabs.length; i++) {
			// The selected tab is inverted, with background-colour text on black, while the others
			// show black on the background colour.
			tabs[i].setTextColor(i == page ? medlBGColor : Color.BLACK);
			tabs[i].setBackgroundColor(i == page ? Color.BLACK : medlBGColor);
		}
		((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(PAGE_VIEWS[page], "",
				activity.getClass().getSimpleName(), "");
	}

	/** Opens the monograph of an interaction row; headers and drugs without interactions have none. */
	private void openMonograph(DrugInteractionItem item) {
		// Code 0 marks rows with no interaction, and any value that is not positive opens nothing.
		if (item.getCode() <= 0)
			return;
		// The monograph code is passed as the record name within this category.
		Record rec = Record.createRecord(activity, "" + item.getCode(), category, null);
		// getTabMode picks IndexAndRecActivity; otherwise RecordActivity opens the record alone.
		Intent i = new Intent(activity, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
		i.putExtra(UBActivity.IntentExtraField.record.name(), rec);
		activity.startActivityForResult(i, 0);
	}
}
