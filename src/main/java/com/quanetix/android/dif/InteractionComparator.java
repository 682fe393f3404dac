/*
 * Orders interaction items for Collections.sort: ALPHA defers to the items' own compareTo, and any
 * other mode treats every pair as equal, so the input order is kept.
 */
package com.quanetix.android.dif;

import java.util.Comparator;

public class InteractionComparator implements Comparator<DrugInteractionItem> {

    public enum SORT {ALPHA, DATE};
    
    SORT s = SORT.ALPHA;
    
    public InteractionComparator(SORT sort) {
    	s = sort;
    }

	@Override
	public int compare(DrugInteractionItem d0, DrugInteractionItem d1) {
		if (s == SORT.ALPHA) {
			return d0.compareTo(d1);
		}
		else {
			return 0;
		}
	}
    
}
