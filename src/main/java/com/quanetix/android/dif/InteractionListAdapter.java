/*
 * Builds the rows of the drug interaction list and keeps them in interactionItems, which the load
 * methods replace and the sort methods rebuild. refreshThreaded loads interactions for all
 * selected drugs, while refreshWithSingleThreaded loads those of one drug's group. Both then sort
 * the result and signal the caller's handlers. sortBySignificance groups rows under one header per
 * severity, and sortByName groups them under one header per drug label and appends the
 * no-interaction block from the shared DIFDB.noInteractions list. getView picks a row style from
 * each item's Type, and the hosting activity receives each multi-drug load's counts through
 * InteractionsChangedListener.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class InteractionListAdapter extends BaseAdapter {
	
    private Activity activity;
    /**
     * Starts empty, so getCount returns zero before any load.
     */
    private ArrayList<DrugInteractionItem> interactionItems = new ArrayList<DrugInteractionItem>();
    
    /**
     * Callback reporting how many interactions were loaded and how many drugs are selected
     *
     */
    public interface InteractionsChangedListener {
    	public void onInteractionsChanged(int numInteractions, int numSelectedDrugs);
    }
    
    /**
     * Set from the activity in the constructor and called once per finished multi-drug load.
     */
    public InteractionsChangedListener mCallback;
    
    
    
    public InteractionListAdapter(Activity a, Handler doneLoadingHandler) {
        activity = a;                
        // The activity must implement InteractionsChangedListener, or this cast throws
        // ClassCastException when the adapter is created.
        mCallback = (InteractionsChangedListener) activity;

	}
    
    // intentionally does nothing
    public void setDrugItems(ArrayList<DrugInteractionItem> drugItems) {
    }

	/**
	 * interactionItems starts empty and is replaced by a refresh or sort.
	 */
	public int getCount() {
		return interactionItems.size();
	}

	public Object getItem(int position) {
		return interactionItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View rView = convertView;

		// A position past the end returns the passed-in convertView unchanged, which may be null.
		if (interactionItems.size() <= position) {
			
			return rView;
		}
		
		DrugInteractionItem i = interactionItems.get(position);

		LayoutInflater inflater;
		
		// Each branch inflates a new row from the same layout and styles it for one Type; the
		// final else handles every type not named in the earlier tests.
		if (i.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM) {
								
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
		 	rView = inflater.inflate(R.layout.interactions_list_item_rl, null);
		 	
		 	FrameLayout fl = (FrameLayout) rView.findViewById(R.id.interaction_fl);
		 	
		 	LinearLayout ll = (LinearLayout) rView.findViewById(R.id.interaction_ll);
		 	ll.setPadding(0, 0, 0, 0);
			
			// Severity headers take their background from the severity code, so each group built
			// by sortBySignificance gets its own colour.
			fl.setBackgroundColor(getSignificanceColor(i.getSeverity()));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 40, 0);

	 	
			TextView tv = (TextView) rView.findViewById(R.id.drug_a_tv);
			tv.setLayoutParams(params);
			
			// Severity "2" headers get black text, and every other severity gets white text.
			if (i.getSeverity().equalsIgnoreCase("2")) {
				tv.setTextColor(Color.BLACK);
			}
			else {
				tv.setTextColor(Color.WHITE);				
			}
			
			tv.setText(i.getSeverityText());
			
			ImageView circle = (ImageView) rView.findViewById(R.id.significance_iv);
			circle.setImageResource(getSignificanceImage(i.getSeverity()));
			
		}
		else if (i.getType() == DrugInteractionItem.Type.NAME_HEADER_ITEM) {
			
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
		 	rView = inflater.inflate(R.layout.interactions_list_item_rl, null);
		 	
		 	FrameLayout fl = (FrameLayout) rView.findViewById(R.id.interaction_fl);
		 	
		 	LinearLayout ll = (LinearLayout) rView.findViewById(R.id.interaction_ll);
		 	ll.setPadding(0, 0, 0, 0);
			
			fl.setBackgroundColor(activity.getResources().getColor(R.color.dif_name_header));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 40, 0);

			TextView tv = (TextView) rView.findViewById(R.id.drug_a_tv);
			tv.setTextColor(Color.WHITE);
			
			// Name headers read "name (class) +" when a class is set and "name +" otherwise; the
			// name comes from getSeverityText.
			if (!i.getDrugBClass().equals("")) {
				tv.setText(DIFActivity.drugReplaces(i.getSeverityText()) + " (" + i.getDrugBClass() + ") +");
			}
			else {
				tv.setText(DIFActivity.drugReplaces(i.getSeverityText()) + " +");				
			}
						
			tv.setLayoutParams(params);

		}

		else if (i.getType() == DrugInteractionItem.Type.NAME_DIF_ITEM) {
			
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
		 	rView = inflater.inflate(R.layout.interactions_list_item_rl, null);
		 		 
			TextView druga = (TextView) rView.findViewById(R.id.drug_a_tv);
			TextView drugb = (TextView) rView.findViewById(R.id.drug_b_tv);
				  
			druga.setTypeface(null, Typeface.BOLD);
			drugb.setTypeface(null, Typeface.BOLD);
			
			String t = i.getDrugbGeneric();
			
			SpannableString drugBWithClass = new SpannableString(DIFActivity.drugReplaces(t));

			// The gray class suffix is added only when a class is set and differs from the generic
			// name ignoring case, so "warfarin" with class "Warfarin" shows no suffix.
			if (!i.getDrugBClass().equals("") && !i.getDrugBClass().equalsIgnoreCase(i.getDrugbGeneric())) {
				
				drugBWithClass = makeClassGray(DIFActivity.drugReplaces(t), " (" + DIFActivity.drugReplaces(i.getDrugBClass()) + ")");
				
			}
			
			drugb.setText(drugBWithClass);
			
			ImageView circle = (ImageView) rView.findViewById(R.id.significance_iv);
			circle.setImageResource(getSignificanceImage(i.getSeverity()));

		}

		else {
			
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
		 	rView = inflater.inflate(R.layout.interactions_list_item_rl, null);
		 		 
			TextView druga = (TextView) rView.findViewById(R.id.drug_a_tv);
			TextView drugb = (TextView) rView.findViewById(R.id.drug_b_tv);
				  
			druga.setTypeface(null, Typeface.BOLD);
			drugb.setTypeface(null, Typeface.BOLD);
			
			String drugAText = "";
			String drugBText = "";
			
			// An empty generic name falls back to the drug's own name, and the same rule applies
			// to both drug A and drug B.
			if (i.getDrugaGeneric().equals("")) {
				drugAText = i.getDrugNameA();
			}
			else {
				drugAText = i.getDrugaGeneric();				
			}
			
			if (i.getDrugbGeneric().equals("")) {
				drugBText = i.getDrugNameB();
			}
			else {
				drugBText = i.getDrugbGeneric();				
			}
			
			SpannableString drugAWithClass = new SpannableString(DIFActivity.drugReplaces(drugAText));
			SpannableString drugBWithClass = new SpannableString(DIFActivity.drugReplaces(drugBText));
			
			// a class name is shown, so put the second drug on its own line
			boolean isintro = false;
					
			// Each side follows the same class rule as above, and either suffix sets isintro so
			// that the second name starts on a new line.
			if (!i.getDrugAClass().equals("") && !i.getDrugAClass().equalsIgnoreCase(i.getDrugaGeneric())) {
				drugAWithClass = makeClassGray(DIFActivity.drugReplaces(drugAText), " (" + DIFActivity.drugReplaces(i.getDrugAClass()) + ")");
				isintro = true;
			}
				
			if (!i.getDrugBClass().equals("") && !i.getDrugBClass().equalsIgnoreCase(i.getDrugbGeneric())) {
				drugBWithClass = makeClassGray(DIFActivity.drugReplaces(drugBText), " (" + DIFActivity.drugReplaces(i.getDrugBClass()) + ")");
				isintro = true;
			}
			
			// Rows with severity "N" show only drug A. Other rows show "A + B", for example
			// "aspirin + " followed by a line break and "warfarin (anticoagulant)" when a class
			// suffix is present.
			if (i.getSeverity().equalsIgnoreCase("N")) {
				druga.setText(drugAWithClass);
			}
			else {
				druga.setText(TextUtils.concat(drugAWithClass, " + " + (isintro ? "\n" : ""), drugBWithClass));
			}
			
		}
		
		return rView;
	}
	
	/**
	 * Refresh interactions list from database for multiple drugs selected for interaction list view
	 * Listen for when db is finished
	 * @param sort sort order to apply once loaded
	 * @param postThreadHandler2 handler for when loading is done
	 */
	public void refreshThreaded(Sort sort, Handler postThreadHandler2) {
		Log.i("diftag", "interactionListAdapter refreshThreaded");

		// A Handler built here is bound to the calling thread's looper. Its callback runs there
		// once the load posts its message, and it reports counts, sorts, redraws and finally
		// signals postThreadHandler2.
		final Handler postThreadHandler = new Handler ( new Handler.Callback () {
		    @Override
		    public boolean handleMessage( Message msg ) {		    	
		    	// msg.what holds the selected-drug count set on the loader side.
		    	int numSelectedDrugs = msg.what;
		    	
		    	// The count is taken before sorting, so it covers only the loaded interactions and
		    	// not the headers or no-interaction rows added by the sort.
		    	mCallback.onInteractionsChanged(interactionItems.size(), numSelectedDrugs);
		    	// Any other Sort value, including null, leaves the loaded order as it is.
		    	if (sort == Sort.NAME) {
		    		sortByName(null);
		    	}
		    	else if (sort == Sort.SIGNIFICANCE) {
		    		// Passing true makes the significance sort add DIFDB.noInteractions before
		    		// grouping.
		    		sortBySignificance(true);
		    	}

		    	notifyDataSetChanged();
		    	notifyDataSetInvalidated();
		    	
				Log.i("diftag", "interactionListAdapter refreshThreaded done");

		    	postThreadHandler2.sendEmptyMessage(0);
		    	return true;
		    }
		});

		// The worker thread only posts the load to the UI thread, so the database reads and the
		// list replacement below run on the UI thread.
		new Thread(new Runnable() {
		     public void run() {
		          activity.runOnUiThread(new Runnable() {
		               public void run() {
		               		Message finished = new Message();

		               		DIFSelectedDB dsdb = DIFSelectedDB.getInstance(activity);
		       		    	finished.what = dsdb.size();

		       				DIFDB difDB = DIFDB.getInstance(activity);
		       							       				
		       		    	ArrayList<String> multiDrugCodes = dsdb.getSelectedDrugCodes(activity);
		       		    	
		       		    	LinkedHashMap<String, Drug> commaDrugs = dsdb.getSelectedDrugItems(activity, false);
		       		    	
		       		    	// Replaces the list wholesale; getView sees the new list after the
		       		    	// notifications in the callback.
		       		    	interactionItems = difDB.getInteractions(multiDrugCodes, commaDrugs);
		       		    	
		       		    	//tab mode only: rebuild the list of no interactions
		       		    	if (UBActivity.getTabMode()) {
		       		    		// Only in tab mode is the shared no-interaction list rebuilt, from
		       		    		// the new interactions, duplicates and non-single additive
		       		    		// effects. Otherwise its previous contents stay and are reused by
		       		    		// the sorts.
		       		    		DIFDB.noInteractions.clear();
		       		    		
		       		    		//calc duplicates and additive effects and save for later
		       		    		ArrayList<DuplicateDrugsItem> noDups = dsdb.getDuplicates(null);
		       		    		ArrayList<EffectItem> noEffects = difDB.getAdditiveEffects(multiDrugCodes, false);

		       		    	
		       		    		DIFDB.noInteractions = DIFDB.getNoInteractions(activity, interactionItems, noDups, noEffects);
		       		    	}
		       		    	
		       			    // Posting the message hands control to postThreadHandler's callback
		       			    // after this runnable returns.
		       			    postThreadHandler.sendMessage(finished);
		               }
		          });
		     }
		}).start();
	}

	
	/**
	 * Refresh interaction list adapter for a single drug
	 *
	 * @param postShowSingleHandler handler for when loading is done 
	 */
	public void refreshWithSingleThreaded(final Drug singleDrug, final Sort sort, final Handler refreshInteractionBanner, final Handler postShowSingleHandler) {
		
		// This handler only redraws the list, so all sorting must already be done when its message
		// is handled.
		final Handler dataChangedHandler = new Handler ( new Handler.Callback () {
		    @Override
		    public boolean handleMessage( Message msg ) {
		           notifyDataSetChanged();
		           
		           return true;
		    }
		});
		
		
		Thread thread = new Thread() {		
		     public void run() {
		          activity.runOnUiThread(new Runnable() {
		               public void run() {
		       				// This clears the old list in place before the new one replaces it.
		       				interactionItems.clear();
		       				
		       				DIFDB difDB = DIFDB.getInstance(activity);
		       				
		       				// All drug codes that share the given drug's name are looked up first,
		       				// and then the interactions for those codes.
		       				ArrayList<String> singleDrugCodes = difDB.getAllDrugCodesByName(singleDrug);
		       		    	interactionItems = difDB.getInteractionsForSingleDrug(singleDrugCodes, singleDrug.getName());

		    		    	Message finished = new Message();
		               		// The size is taken before sorting, so refreshInteractionBanner
		               		// receives the number of loaded interactions without headers.
		               		finished.what = interactionItems.size();

		                	if (sort == Sort.NAME) {
		                		sortByName(singleDrug);
		                	}
		                	else if (sort == Sort.SIGNIFICANCE) {
		                		// Passing false keeps the no-interaction rows out of single-drug
		                		// results.
		                		sortBySignificance(false);
		                	}
		              		
		               		refreshInteractionBanner.sendMessage(finished);
		               		postShowSingleHandler.sendEmptyMessage(0);

		               		// The redraw is posted as a message, so it happens only after this
		               		// runnable has finished replacing and sorting the list.
		               		dataChangedHandler.sendEmptyMessage(0);
		               }
		          });

		     }
		};
		thread.start();
	}

	/**
	 * Rebuilds interactionItems as groups in severity order X, 1, 2, 3, N, each led by one
	 * SIG_HEADER_ITEM and sorted by the items' natural order, with codes matched ignoring case.
	 * Items whose severity matches none of these codes are dropped. For example, items with
	 * severities 2, X and 2 become: X header, the X item, 2 header, then the two 2 items.
	 */
	public void sortBySignificance(boolean all) {
		String[] significances = {"X", "1", "2", "3", "N"};

	    ArrayList<DrugInteractionItem> finalItems = new ArrayList<DrugInteractionItem>();
	    ArrayList<DrugInteractionItem> groupedItems = new ArrayList<DrugInteractionItem>();
		// With all set to true, the shared no-interaction rows are added to the current list, so
		// they are grouped under the N header.
		if (all) {
			interactionItems.addAll(DIFDB.noInteractions);
		}
	    
	    //build groups of drug items grouped by significance with the type of interaction header at the top of the group
		for (String s : significances) {
		    // count marks whether this severity's header is still due. It drops to 0 after the
		    // first match, so each group gets a single header and a severity with no items gets
		    // none.
		    int count = 1;

			for (DrugInteractionItem d : interactionItems) {
				//if the severity of the interaction matches a severity in the array above
				if (d.getSeverity().equalsIgnoreCase(s)) {
					if (count == 1) {
						DrugInteractionItem header = new DrugInteractionItem(s, activity, DrugInteractionItem.Type.SIG_HEADER_ITEM);
						finalItems.add(header);
						count = 0;
					}

					groupedItems.add(d);
				}	
				
			}
			
			// groupedItems is reused for every severity, so it is cleared after its items are
			// copied out.
			Collections.sort(groupedItems, new InteractionComparator(InteractionComparator.SORT.ALPHA));
		    finalItems.addAll(groupedItems);
		    groupedItems.clear();
		}

	    // Only the old container is emptied here; finalItems holds the same item objects and
	    // becomes the new list.
	    interactionItems.clear();
	    
	    interactionItems = finalItems;
	
	}
	
	/**
	 * Rebuilds the list as one NAME_HEADER_ITEM per distinct drug label, each followed by a row
	 * for every partner that label interacts with, and then the no-interaction block. Labels are
	 * "generic" or "generic (class)". When singleDrug is given, only sides whose generic name is
	 * among that drug's values become headers. For example, one interaction between "aspirin" and
	 * "warfarin" with class "anticoagulant", and no drug given, yields: header "aspirin", row
	 * warfarin, header "warfarin (anticoagulant)", row aspirin.
	 */
	public void sortByName(Drug singleDrug) {
	    ArrayList<DrugInteractionItem> finalItems = new ArrayList<DrugInteractionItem>();			
	    ArrayList<String> names = new ArrayList<String>();
	    
	    //sort all interactions by name
	    Collections.sort(interactionItems);
	    	    
	    //get all drug names of interaction items present in single drug group
	    for (DrugInteractionItem d : interactionItems) {
	    	// When singleDrug is given, an interaction may add zero, one or two labels, depending
	    	// on which generic names appear among that drug's values.
	    	if (singleDrug != null) {
	    		if (singleDrug.getDrugs().containsValue(d.getDrugaGeneric())) {
		    		names.add(d.getDrugaGeneric() + (d.getDrugAClass().equals("") ? "" : " (" + d.getDrugAClass() + ")"));	    					    			
		    	}
		    	if (singleDrug.getDrugs().containsValue(d.getDrugbGeneric())) {
		    		names.add(d.getDrugbGeneric()+ (d.getDrugBClass().equals("") ? "" : " (" + d.getDrugBClass() + ")"));	    		    		
		    	}
	    		
	    	}
	    	else {
	    		names.add(d.getDrugaGeneric()+ (d.getDrugAClass().equals("") ? "" : " (" + d.getDrugAClass() + ")"));	    		    						
	    		names.add(d.getDrugbGeneric()+ (d.getDrugBClass().equals("") ? "" : " (" + d.getDrugBClass() + ")"));	    		    						
	    	}
	    }

    	// Sorting before the LinkedHashSet pass keeps the deduplicated labels in case-insensitive
    	// order, because that set keeps first-insertion order.
    	Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
	    
	    //get rid of duplicates from name list
	    names = new ArrayList<String>(new LinkedHashSet<String>(names));

	    //for each name, add a header followed by the drugs it interacts with
		for (String s : names) {
			// Every distinct label gets a header, even one that no later row matches.
			DrugInteractionItem header = new DrugInteractionItem(s, activity, DrugInteractionItem.Type.NAME_HEADER_ITEM);
			finalItems.add(header);
			
			for (DrugInteractionItem d : interactionItems) {
				// Every source item is marked NAME_DIF_ITEM, so the new rows below copy that type
				// and getView draws them in the partner-row style.
				d.setType(DrugInteractionItem.Type.NAME_DIF_ITEM);

				String nameA = d.getDrugaGeneric() + (d.getDrugAClass().equals("") ? "" : " (" + d.getDrugAClass() + ")");
				String nameB = d.getDrugbGeneric() + (d.getDrugBClass().equals("") ? "" : " (" + d.getDrugBClass() + ")");
				
				// A header matches either side of an interaction, and the new row names the other
				// side and carries its class through setDrugBClass, which the partner-row style
				// reads. An item whose two labels both equal the header matches only this first
				// test.
				if (nameA.equalsIgnoreCase(s)) {
					DrugInteractionItem dd = new DrugInteractionItem(d.getDrugbGeneric(), d.getCode(), d.getType(), d.getSeverity());
					dd.setDrugBClass(d.getDrugBClass());
					finalItems.add(dd);
				}
				else if (nameB.equalsIgnoreCase(s)) {
					DrugInteractionItem dd = new DrugInteractionItem(d.getDrugaGeneric(), d.getCode(), d.getType(), d.getSeverity());
					dd.setDrugBClass(d.getDrugAClass());
					finalItems.add(dd);
				}

			}
		}
		
	    interactionItems.clear();
	    
	    // The no-interaction block must be added after this reassignment, because
	    // sortAndAddNoInteractions appends to the current list.
	    interactionItems = finalItems;
	    
	    //add back in no interactions, divider, no interactions block
	    sortAndAddNoInteractions();
	}

	/**
	 *  Sort no interactions drugs and add back in to the list
	 */
	private void sortAndAddNoInteractions() {

		// Uses the same grouping as sortBySignificance but reads only DIFDB.noInteractions and
		// only severity "N". This gives at most one header followed by those rows in natural
		// order, and an empty source adds nothing.
		String[] significances = {"N"};

	    ArrayList<DrugInteractionItem> finalItems = new ArrayList<DrugInteractionItem>();
	    ArrayList<DrugInteractionItem> groupedItems = new ArrayList<DrugInteractionItem>();
		for (String s : significances) {
		    int count = 1;

			for (DrugInteractionItem d : DIFDB.noInteractions) {
				//if the severity of the interaction matches a severity in the array above
				if (d.getSeverity().equalsIgnoreCase(s)) {
					if (count == 1) {
						DrugInteractionItem header = new DrugInteractionItem(s, activity, DrugInteractionItem.Type.SIG_HEADER_ITEM);
						finalItems.add(header);
						count = 0;
					}

					groupedItems.add(d);
				}	
				
			}
			
			Collections.sort(groupedItems, new InteractionComparator(InteractionComparator.SORT.ALPHA));
		    finalItems.addAll(groupedItems);
		    groupedItems.clear();
		}
		
		// The block is appended at the end, so it follows the name groups.
		interactionItems.addAll(finalItems);	}
	
	/**
	 * Maps a severity code to its circle image; any code outside X, 1, 2, 3 and N gets the level-1
	 * image.
	 */
	private int getSignificanceImage(String severity) {
		switch(severity) {
		case "X":
			return R.drawable.significancex;
		case "1":
			return R.drawable.significance1;
		case "2":
			return R.drawable.significance2;
		case "3":
			return R.drawable.significance3;
		case "N":
			return R.drawable.significance_none;
		
		default:
			return R.drawable.significance1;
		}
		
	}
	
	/**
	 * Uses the same mapping as getSignificanceImage but returns header background colours, with
	 * the same level-1 fallback.
	 */
	private int getSignificanceColor(String severity) {
		switch(severity) {
		case "X":
			return activity.getResources().getColor(R.color.significanceX);
		case "1":
			return activity.getResources().getColor(R.color.significance1);
		case "2":
			return activity.getResources().getColor(R.color.significance2);
		case "3":
			return activity.getResources().getColor(R.color.significance3);
		case "N":
			return activity.getResources().getColor(R.color.significance_none);
		
		default:
			return activity.getResources().getColor(R.color.significance1);
		}
		
	}
	
	private SpannableString makeClassGray(String drugName, String clazz) {
		SpannableString drugBWithClass = new SpannableString(drugName + clazz);
		// The gray span covers only the appended class text: "warfarin" and " (anticoagulant)"
		// give gray from index 8 to 24, leaving the name in its normal colour.
		drugBWithClass.setSpan(new ForegroundColorSpan(Color.GRAY), drugName.length(), drugName.length() + clazz.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		return drugBWithClass;
	}
	
	/**
	 * Passed by callers of the refresh methods; any other value, or null, skips sorting.
	 */
	public enum Sort {
		SIGNIFICANCE, NAME
	
	}
}
