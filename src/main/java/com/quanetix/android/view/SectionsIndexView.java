/*
 * Shows a record's sections in a list and keeps the chosen row centered. A tap on a row sends the
 * section's page to updateRecordSection and, for categories that are not SQL style, also sends
 * "page" plus that page to updateSectionsIndexHandler. updateView goes the other way: it finds the
 * row for a page through the adapter, marks it as current and scrolls it to the middle.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecordSection;

public class SectionsIndexView extends IndexView {

	private final String TAG = "SectionsIndexView";
	/** data model */
	private SectionsIndexAdapter adapter;
	private RelativeLayout ll;
	final ListView sectionsLV;
	private Handler updateRecordSection;
	private ContentCategory category;
	private Handler updateSectionsIndexHandler;
	
	
	public SectionsIndexView(UBActivity activity, Context context, SectionsIndexAdapter model, Handler updateRecordSection, ContentCategory category, Handler updateSectionsIndexHandler) {
		super(context);
		this.adapter = model;
		this.updateRecordSection = updateRecordSection;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.category = category;
		
		ll = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.sections_ll, null);
		sectionsLV = (ListView) ll.findViewById(R.id.sections_lv);
		sectionsLV.setAdapter(model);
		sectionsLV.setClickable(true);
		
		sectionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				int parentHeight = sectionsLV.getHeight();
				int childHeight = view.getHeight();
				// Puts the tapped row in the middle of the list; with a list 600 pixels high and a
				// row 60 pixels high, the row's top lands at 270.
				sectionsLV.setSelectionFromTop(position, parentHeight/2 - childHeight/2);
				IndexRecordSection irs = (IndexRecordSection) sectionsLV.getItemAtPosition(position);

				Message m = new Message();
				m.obj = irs.page;
				// arg1 is set to 1 on the page message to updateRecordSection; the page itself
				// goes in obj.
				m.arg1 = 1;
				m.setTarget(updateRecordSection);
				m.sendToTarget();
				
				// Only categories that are not SQL style also get the page echoed to the sections
				// index handler, prefixed with "page".
				if (!category.getIsSQLStyle(context)) {
					Message m2 = new Message();
					m2.obj = "page" + irs.page;
					m2.setTarget(updateSectionsIndexHandler);
					m2.sendToTarget();
				}
			}
		});
		addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}


	/**
	 * sets the whole thing to the position indicated
	 * @param page this is the 'page' style mark that gets compared to one within IndexRecordSection
	 */
	synchronized public void updateView(String page) {
		// Redraws the rows so the current-row mark set below shows.
		sectionsLV.invalidateViews();
		int newSel = adapter.getPositionByPage(page);
		
		adapter.setCurrentlySelected(newSel);
		// Turns the adapter position into an index among the attached children; with newSel 10,
		// first visible 8 and no headers, the child is at index 2.
		int newSelListPos = newSel - (sectionsLV.getFirstVisiblePosition() - sectionsLV.getHeaderViewsCount());
		sectionsLV.setSelection(newSel);
		
		View selected = sectionsLV.getChildAt(newSelListPos);
		// A row that is not laid out yet has no child view, so the plain setSelection above is all
		// that is done.
		if (selected == null) {
			return;
		}
		
		int parentHeight = sectionsLV.getHeight();
		int childHeight = selected.getHeight();
		sectionsLV.setSelectionFromTop(newSel, parentHeight/2 - childHeight/2);

	}
}
