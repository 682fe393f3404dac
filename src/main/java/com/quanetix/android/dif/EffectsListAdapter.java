/*
 * Supplies list rows for additive drug effects: each row joins the names of the drugs in one
 * EffectItem with " + " and shows either its single-drug or its combined effect text. refresh
 * reloads the whole list from DIFDB, using either the drugs currently selected in DIFSelectedDB or
 * the drug group of one given Drug, and then tells the attached list view to redraw. The list
 * passed to the constructor is used as given until the first refresh replaces it.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class EffectsListAdapter extends BaseAdapter {
	
    private UBActivity activity;
    private DIFDB difDB;
    /**
     * Backs getCount, getItem and getView; it starts as the caller's list and is swapped for a new
     * database result on each refresh.
     */
    private ArrayList<EffectItem> effectItems;
    private Handler listDoneLoadingHandler;
	
	public EffectsListAdapter(UBActivity a, ArrayList<EffectItem> d, Handler doneLoadingHandler) {
        activity = a;
        effectItems = d;
        listDoneLoadingHandler = doneLoadingHandler;
        
        // The DIFDB instance is fetched once here and reused by every refresh.
        difDB = DIFDB.getInstance(activity);
	}

	public int getCount() {
		return effectItems.size();
	}

	public Object getItem(int position) {
		return effectItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A fresh row is inflated on every call, so the views set here never hold values left over
	 * from another position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rView = convertView;
		
		EffectItem i = effectItems.get(position);
		// The label follows the iteration order of the drugs map, with the separator placed before
		// every name except the first: entries "A" and "B" give "A + B", and an empty map leaves
		// the label empty.
		String drugNames = "";
		boolean first = true;
		for (Integer pos : i.getDrugs().keySet()) {
			if (!first) {
				drugNames += " + ";
			}
			drugNames += DIFActivity.drugReplaces(i.getDrugs().get(pos));
			first = false;
		}

	    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    
	 	rView = inflater.inflate(R.layout.effects_list_item_rl, null);
	 	    
	 	TextView druga = (TextView) rView.findViewById(R.id.drug_a_tv);
	 	TextView effect = (TextView) rView.findViewById(R.id.effect_tv);
	 	
		druga.setTypeface(null, Typeface.BOLD);
	
		druga.setText(drugNames);
		
		// The single-effect text is shown when exactly one drug is selected overall or when the
		// item itself is marked as a single effect; otherwise the combined effect text is used.
		if (DIFSelectedDB.getInstance(activity).size() == 1 || i.getIsSingleEffect()) {	
			 effect.setText(i.getSingleEffect());
		 } else {
			 effect.setText(i.getEffect());
		 }
	 		 
		return rView;
	}
	
	/**
	 * Refresh list of effects
	 * @param singleDrug display effects for a single drug if not null
	 */
	public void refresh(Drug singleDrug) {
		boolean isSingleEffect = false;
		// With no drug given, effects are looked up for all selected drug codes and are flagged
		// single only when exactly one drug is selected.
		if (singleDrug == null) {
			ArrayList<String> drugCodes = new ArrayList<String>();
			drugCodes = DIFSelectedDB.getInstance(activity).getSelectedDrugCodes(activity);
			if (DIFSelectedDB.getInstance(activity).size() == 1) {
				isSingleEffect = true;
			}
			effectItems = difDB.getAdditiveEffects(drugCodes, isSingleEffect);
		}
		
		else {
			// With a drug given, its map keys become string codes, so keys 12 and 40 give "12" and
			// "40", and the result is always flagged single.
			ArrayList<String> drugCodes = new ArrayList<String>();
			for (int id : singleDrug.getDrugs().keySet()) {
				drugCodes.add(id + "");				
			}
			isSingleEffect = true;
			effectItems = difDB.getAdditiveEffects(drugCodes, isSingleEffect);
		}
		
		// Both notifications follow the replacement, so the list view rereads the count and
		// redraws from the new list.
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
			
	/**
	 * Adds placeholder effect items; not called anywhere
	 */
	private void addFakeEffects() {
		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah " +
				"balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", Integer.valueOf(123456), "this is my effect name"));

	}
}
