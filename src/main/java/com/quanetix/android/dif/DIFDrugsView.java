/*
 * Builds the drug selection page once init is called. The constructor alone leaves it without
 * lists, so init must run after inflation. Picking from the full list, or long-pressing a chosen
 * drug, writes to DIFSelectedDB, reloads the chosen list and tells the host to recompute. Tapping
 * a chosen drug asks the host to show that drug alone. Typing in the filter field narrows the full
 * list through ArrayAdapter's filter.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * The drug selection page of a DIFView: the chosen drugs (tap: that drug alone; long tap: remove)
 * and every drug of the category, filtered by the text typed (tap: choose).
 */
public class DIFDrugsView extends LinearLayout {

	private UBActivity activity;
	private ArrayAdapter<Drug> selectedAdapter;

	public DIFDrugsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final UBActivity activity, final DIFView host) {
		this.activity = activity;

		// Loaded from the category once per init, and each row shows the Drug's toString.
		final ArrayAdapter<Drug> allAdapter = new ArrayAdapter<Drug>(activity, android.R.layout.simple_list_item_1,
				DIFDB.getInstance(activity).getAllDrugs());
		ListView allLV = findViewById(R.id.dif_all_lv);
		allLV.setAdapter(allAdapter);
		// ArrayAdapter.getItem reads the filtered list, so the position matches the row tapped
		// even while a filter is applied.
		allLV.setOnItemClickListener((parent, view, pos, id) -> {
			// Adding a name that is already chosen changes nothing, since DIFSelectedDB ignores
			// the conflict, but the host still refreshes.
			DIFSelectedDB.getInstance(activity).add(allAdapter.getItem(pos));
			refreshSelected();
			host.onSelectionChanged();
		});

		selectedAdapter = new ArrayAdapter<Drug>(activity, android.R.layout.simple_list_item_1);
		ListView selectedLV = findViewById(R.id.dif_selected_lv);
		selectedLV.setAdapter(selectedAdapter);
		selectedLV.setOnItemClickListener((parent, view, pos, id) -> host.showSingleDrug(selectedAdapter.getItem(pos)));
		selectedLV.setOnItemLongClickListener((parent, view, pos, id) -> {
			DIFSelectedDB.getInstance(activity).remove(selectedAdapter.getItem(pos));
			refreshSelected();
			host.onSelectionChanged();
			// Returning true consumes the long press, so it does not also fire a tap.
			return true;
		});

		EditText filterET = findViewById(R.id.dif_filter_et);
		filterET.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// ArrayAdapter filters on a background thread, keeping rows whose text, or a word
				// in it, starts with the typed text, ignoring case.
				allAdapter.getFilter().filter(s);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		refreshSelected();
	}

	private void refreshSelected() {
		selectedAdapter.clear();
		// Chosen drugs are shown in name order, ignoring case, and each name is looked up again in
		// DIFDB.
		selectedAdapter.addAll(DIFSelectedDB.getInstance(activity).getSelectedDrugItems(activity, true).values());
	}
}
