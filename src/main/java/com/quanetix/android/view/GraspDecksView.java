/*
 * Lists a GraspCategory's decks in a ListView backed by two shared structures: a map from deck id
 * to Deck, and a vector of ids giving the display order. loadDecks refills both from the database
 * and notifies the adapter. updateDeck swaps in one re-read deck. updateDecksFromWeb binds the
 * update service and reloads when the service sends any message back. A tap hands the tapped Deck
 * to the caller's handler.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.sync.DeckUpdateServiceConnection;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;
import java.util.Vector;

/**
 * The decks of a flashcard category, each with its study progress. Tapping a deck sends a message
 * to the handler with the Deck in obj.
 */
public class GraspDecksView extends FrameLayout {

	private UBActivity activity;
	private GraspCategory category;
	/**
	 * The adapter looks up every id of sortedDeckIds here, so the two must be filled together, as
	 * getAllDecksFromDB does.
	 */
	private HashMap<Integer, Deck> decks = new HashMap<Integer, Deck>();
	/**
	 * List order: position i shows decks.get(sortedDeckIds.get(i)).
	 */
	private Vector<Integer> sortedDeckIds = new Vector<Integer>();
	private BaseAdapter adapter;

	public GraspDecksView(UBActivity activity, GraspCategory category, final Handler handler,
			View.OnClickListener searchClickLstnr) {
		super(activity);
		this.activity = activity;
		this.category = category;

		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.grasp_decks_ll, null);
		ListView decksLV = (ListView) ll.findViewById(R.id.grasp_decks_lv);
		// The empty text shows while getCount is 0, i.e. no deck ids are loaded.
		decksLV.setEmptyView(ll.findViewById(R.id.grasp_decks_empty_tv));
		adapter = new BaseAdapter() {
			public int getCount() {
				return sortedDeckIds.size();
			}

			public Object getItem(int position) {
				return decks.get(sortedDeckIds.get(position));
			}

			public long getItemId(int position) {
				// The deck id doubles as the row id, so onItemClick's id is the deck id.
				return sortedDeckIds.get(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused; a new one is inflated against parent without being
				// attached to it.
				View v = convertView != null ? convertView
						: GraspDecksView.this.activity.getLayoutInflater().inflate(R.layout.grasp_deck_item_rl, parent, false);
				Deck deck = (Deck) getItem(position);
				((TextView) v.findViewById(R.id.grasp_deck_name_tv)).setText(deck.getName());
				((TextView) v.findViewById(R.id.grasp_deck_progress_tv)).setText(deck.getProgress() + "%");
				return v;
			}
		};
		decksLV.setAdapter(adapter);
		decksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// what 0; obj is the Deck at the tapped position.
				Message msg = new Message();
				msg.obj = adapter.getItem(position);
				handler.sendMessage(msg);
			}
		});
		// The adapter is already built, which loadDecks needs since it notifies it.
		loadDecks();

		this.addView(ll, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void loadDecks() {
		// Both are cleared first, so a reload replaces the list rather than adding to it.
		decks.clear();
		sortedDeckIds.clear();
		Deck.getAllDecksFromDB(activity, category, decks, sortedDeckIds);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the deck again, with its progress.
	 */
	public void updateDeck(int deckId) {
		Deck deck = Deck.getDeckFromDB(activity, category, deckId);
		// Only a deck already listed is replaced, so updateDeck never adds a row or changes the
		// order.
		if (deck != null && decks.containsKey(deckId)) {
			decks.put(deckId, deck);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Has the update service fetch the decks from the web; the list is read again when the service
	 * answers.
	 */
	public void updateDecksFromWeb(Activity activity, GraspCategory category) {
		// The parameters shadow the fields: they only supply the settings sent to the service,
		// while the reload uses the field category. The bind goes through the application context.
		Context appContext = activity.getApplicationContext();
		PropsLoader pl = PropsLoader.getProperties(activity);
		// Runs on the looper of the thread that calls this method; every message from the service,
		// whatever its what, reloads the list.
		Messenger toView = new Messenger(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				loadDecks();
				return false;
			}
		}));
		// BIND_AUTO_CREATE creates the service if needed. The connection carries the messenger,
		// base URL, data directory, customer key and creator id.
		appContext.bindService(new Intent(appContext, UpdateService.class),
				new DeckUpdateServiceConnection(toView, pl.getBaseUrl(activity), UBActivity.getDataDir(activity),
						pl.getCustomerKey(), PropsLoader.getCreatorId(activity)),
				Context.BIND_AUTO_CREATE);
	}
}
