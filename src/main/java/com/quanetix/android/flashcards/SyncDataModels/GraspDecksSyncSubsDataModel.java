/*
 * Holds the deck subscription changes that a sync receives from the server, deserialized by Gson
 * into one list of subscriptions and one of unsubscriptions. Each entry carries a customer key,
 * deck key, deck id, flags and an optional Deck. After parsing, each entry's post-process step
 * copies its created flag onto its Deck.
 */
package com.quanetix.android.flashcards.SyncDataModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.utility.GsonPostProcessable;

import java.util.List;

/*
 * Models the data pulled from the Grasp server during a sync attempt
 */
public class GraspDecksSyncSubsDataModel {
	/**
	 * Stays null when the JSON has no "subscriptions" key, so getSubsList and getUnsubsList can
	 * return null.
	 */
	@SerializedName(value = "subscriptions")
	List<UserDeckSubscription> subsList = null; // decks that are subscribed
	@SerializedName(value = "unsubscriptions")
	List<UserDeckSubscription> unsubsList = null; // decks that are unsubscribed

	public static class UserDeckSubscription implements GsonPostProcessable {
		@Expose
		private String customerKey;
		@Expose
		private String deckKey;
		@Expose
		private boolean subbed, created, activeUserLikes;
		@Expose
		private int deckId;
		@Expose
		private Deck deck;

		@Override
		public String toString() {
			// Leaves out created, activeUserLikes and deckId.
			return "UserDeckSubscription{" +
					"customerKey='" + customerKey + '\'' +
					", deckKey='" + deckKey + '\'' +
					", subbed=" + subbed +
					", deck=" + deck +
					'}';
		}

		@Override
		public void gsonPostProcess() {
			// Runs after Gson has filled the fields, so created is already set; with no deck the
			// flag stays only on this entry.
			if (deck != null) deck.setCreatedByMe(created);
		}

		public boolean activeUserLikes() { return activeUserLikes; }

		public String getCustomerKey() {
			return customerKey;
		}

		public Deck getDeck() {
			return deck;
		}

		public int getDeckId() {
			return deckId;
		}

		public String getDeckKey() {
			return deckKey;
		}

		public boolean isCreated() {
			return created;
		}

		public boolean isSubbed() {
			return subbed;
		}
	}

	@Override
	public String toString() {
		return "GraspDecksSyncSubsDataModel{" +
				"subsList=" + subsList +
				", unsubsList=" + unsubsList +
				'}';
	}

	public List<UserDeckSubscription> getSubsList() {
		return subsList;
	}

	public List<UserDeckSubscription> getUnsubsList() {
		return unsubsList;
	}
}
