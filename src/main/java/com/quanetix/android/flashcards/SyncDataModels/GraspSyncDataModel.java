/*
 * Holds the top-level result of a sync: per-deck like and subscription counts, courses as a list
 * and as an integer-keyed map, category ids, a screen name, and the nested subscription changes in
 * sync.
 */
package com.quanetix.android.flashcards.SyncDataModels;

import com.quanetix.android.flashcards.Models.GraspCourse;

import java.util.List;
import java.util.Map;

/*
 * Models the data pulled from the Grasp server during a sync attempt
 */
public class GraspSyncDataModel {
	List<GraspSyncCountsDataModel> counts;
	List<GraspCourse> graspCoursesSortable;
	Map<Integer,String> graspCourses;
	List<Integer> graspCategories;
	GraspDecksSyncSubsDataModel sync;

	String screenname;

	public static class GraspSyncCountsDataModel {
		String deckKey;
		/**
		 * Plain ints, so a count never set reads as 0.
		 */
		int likes, subs;

		public String getDeckKey() { return deckKey; }
		public int getLikes() { return likes; }
		public int getSubs() { return subs; }
	}

	public List<GraspSyncCountsDataModel> getCounts() { return counts; }
	public List<Integer> getGraspCategories() { return graspCategories; }
	public Map<Integer, String> getGraspCourses() { return graspCourses; }
	public List<GraspCourse> getGraspCoursesSortable() { return graspCoursesSortable; }
	public String getScreenname() { return screenname; }
	/**
	 * Null unless a sync section was set.
	 */
	public GraspDecksSyncSubsDataModel getSync() { return sync; }
}
