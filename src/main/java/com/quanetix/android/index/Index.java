/*
 * Declares what one index list offers: its size, entries by position or code, look-up and search,
 * section jump labels, nesting through parent and sub-index, and a remembered position.
 * IndexManager keeps one implementation per tab.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * One list of a category's index (a tab or a sub-index) and its entries; positions are 0-based.
 */
public interface Index {

	void clearCache();

	int findEntry(String command);

	IndexEntry getEntryFromCode(int searchId);

	IndexEntry glimpse(String entry);

	int findEntries(Context con, ArrayList<ArrayList<IndexEntry>> containers, String term, int max, boolean isExact);

	int getCurrent();

	IndexEntry getItem(Context con, ContentCategory cat, int index);

	HashMap<Integer, ExamProg> getExamProgMap(Context con, ContentCategory cat, boolean shouldReRun);

	String getName();

	Index getParent();

	int getSize();

	Index getSubIndex(IndexEntry ie, int index);

	boolean hasParent();

	String getSectionData(ArrayList<IndexSection> sections);

	String getImageName();

	int getCatCode();

	boolean isAlphabetical();

	void setCurPosition(int position);

	int getCurPosition();

	boolean isInteraction();

	/**
	 * The set of drugs relies on IndexEntry.equals and hashCode, so two rows with the same id,
	 * page, category, sub-index flag and name count as one drug.
	 */
	Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> drugs);
}
