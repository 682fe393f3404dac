/*
 * Keeps the chosen drugs and, after every change, recomputes the interactions among them, so the
 * list always shows the drugs first and the interactions after. Interactions and their
 * significances are two parallel lists that are rebuilt together, so index i of each belongs to
 * the same interaction.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.InteractionFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * The older InteractionsView's list: the chosen drugs, then the interactions among them, which
 * InteractionFile finds in the category's "INT" resource (extra = the category name). Interaction
 * rows are entries of their monographs with getIsInteraction() true.
 */
public class DrugsListModel extends ListModel {

	private UBActivity activity;
	private DrugInteractionsCategory category;
	private InteractionFile interactionFile;
	private ArrayList<IndexEntry> drugs = new ArrayList<IndexEntry>();
	private ArrayList<IndexEntry> interactions = new ArrayList<IndexEntry>();
	private ArrayList<Integer> significances = new ArrayList<Integer>();

	public DrugsListModel(UBActivity activity, DrugInteractionsCategory category) {
		this.activity = activity;
		this.category = category;
		interactionFile = new InteractionFile(activity, category.getName());
	}

	/** Chooses the drug, or drops it when it is already chosen. */
	public void addOrRemoveDrug(IndexEntry drug) {
		// Toggles by equals: a drug already chosen is removed, otherwise it is appended at the
		// end.
		if (!drugs.remove(drug))
			drugs.add(drug);
		checkInteractions();
	}

	/** Drops the drug at a list position (the drugs come first). */
	public void removeDrug(int position) {
		// Valid only for positions below getNumDrugs, since the interaction rows follow the drugs.
		drugs.remove(position);
		checkInteractions();
	}

	private void checkInteractions() {
		interactions.clear();
		significances.clear();
		// The set drops duplicate drugs before the lookup; a null result leaves both lists empty.
		Vector<DrugInteraction> found = interactionFile.checkInteractions(new HashSet<IndexEntry>(drugs));
		if (found != null) {
			for (DrugInteraction di : found) {
				// Each interaction becomes an entry named after both drugs joined by " + ",
				// carrying the interaction code and this category's code.
				IndexEntry ie = new IndexEntry(di.getDrugAName() + " + " + di.getDrugBName(), di.getCode(), 0,
						category.getCatCode(), null);
				ie.setIsInteraction(true);
				interactions.add(ie);
				significances.add(di.getSignif());
			}
		}
		notifyDataSetChanged();
	}

	public int getNumDrugs() {
		return drugs.size();
	}

	public int getNumInteractions() {
		return interactions.size();
	}

	public IndexEntry getDrug(int i) {
		return drugs.get(i);
	}

	public int getCount() {
		return drugs.size() + interactions.size();
	}

	public Object getItem(int position) {
		// E.g. with 2 drugs and 3 interactions, position 3 maps to interaction 1.
		return position < drugs.size() ? drugs.get(position) : interactions.get(position - drugs.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.interactions_list_item_rl);
		IndexEntry ie = (IndexEntry) getItem(position);
		((TextView) rl.findViewById(R.id.drug_a_tv)).setText(ie.getName());
		ImageView iv = (ImageView) rl.findViewById(R.id.significance_iv);
		if (ie.getIsInteraction()) {
			// The same offset as in getItem picks the significance; values 1 to 3 get their own
			// image, and any other value gets the none image.
			int signif = significances.get(position - drugs.size());
			iv.setImageResource(signif == 1 ? R.drawable.significance1 : signif == 2 ? R.drawable.significance2
					: signif == 3 ? R.drawable.significance3 : R.drawable.significance_none);
		} else {
			// Drug rows clear the image so that a recycled interaction row does not keep its icon.
			iv.setImageDrawable(null);
		}
		return rl;
	}
}
