/*
 * Represents one deck of a flashcard category, read from a row of that category's database,
 * together with static helpers that open that database and load decks from it. Card data is
 * fetched on demand. getFlashCards loads and caches the whole map, while getFlashCardIds reads the
 * ids again on every call, which lets CardBox keep its box in step with the file. The loaders
 * attach each deck's study progress from CardBox, opening the box database alongside the category
 * database. Each database is opened for one call and closed by the code that opened it.
 */
package com.quanetix.android.itemizedcontent;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * One row of the decks table. Its flashcards are loaded lazily from the category's database file.
 */
public class Deck {
	private int id;
	private String name;
	private String description;
	private int numCompartments;
	private String deckCreator;
	private boolean createdByMe;
	private String date;
	/**
	 * The map stays null until it is first loaded or set, and stays null if the database cannot be
	 * opened.
	 */
	private HashMap<Integer, FlashCard> flashCards;
	private Context context;
	private GraspCategory cat;
	/**
	 * Holds the percent taken from CardBox.getProgress; it is 0 until setProgress is called.
	 */
	float tempProgress = 0;

	public static final String deckTableName = "decks";
	public static final String outDeckTableName = "decks_out";

	public Deck(Context context, Cursor cursor, GraspCategory cat) throws SQLException {
		// The cursor must already be on a row. When a required column (id, name, description,
		// num_compartments or date) is missing, getColumnIndexOrThrow throws
		// IllegalArgumentException out of this constructor.
		id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		numCompartments = cursor.getInt(cursor.getColumnIndexOrThrow("num_compartments"));
		date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
		// the following table entry is optional:
		try {
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so a
			// table without these columns still loads.
			deckCreator = cursor.getString(cursor.getColumnIndexOrThrow("deck_creator"));
		} catch (IllegalArgumentException e) {
			// getCreator substitutes "Unknown creator" for this null.
			deckCreator = null;
		}
		try {
			// Only the value 1 counts as created by me. An absent column means false.
			int created = cursor.getInt(cursor.getColumnIndexOrThrow("created"));
			createdByMe = (created == 1);
		} catch (IllegalArgumentException e) {
			createdByMe = false;
		}

		this.context = context;
		this.cat = cat;
	}

	public HashMap<Integer, FlashCard> getFlashCards() {
		// Loads on first use. If the database cannot be opened, flashCards stays null and null is
		// returned.
		if (flashCards == null)
			loadFlashCards();
		return flashCards;
	}

	public int getNumFlashCards() {
		// Counting loads every card into the cache.
		HashMap<Integer, FlashCard> cards = getFlashCards();
		return (cards == null) ? 0 : cards.size();
	}

	public Vector<Integer> getFlashCardIds() {
		Vector<Integer> flashcardIDList = new Vector<Integer>();
		SQLiteDatabase db;
		// Opens and closes the database on each call. Returns an empty vector if it cannot be
		// opened.
		db = getDB(context, cat.getName());
		if (db == null)
			return flashcardIDList;
		// The ids bypass the flashCards cache, so changes to the file show up on every call.
		flashcardIDList = FlashCard.getAllFlashCardIDsFromDB(db, id);

		db.close();

		return flashcardIDList;
	}

	public void loadFlashCards() {
		SQLiteDatabase db;

		db = getDB(context, cat.getName());
		if (db == null)
			return;
		// Loading replaces any map cached before.
		flashCards = FlashCard.getAllFlashCardsFromDB(db, id);

		db.close();
	}

	/** Returns a writeable SQLiteDatabase
	 * 
	 * return null if it fails
	 * 
	 * The caller needs to call SQLiteDatabase.close() when done.
	 * 
	 */
	public static SQLiteDatabase getWriteableDB(Context context, String catName) {
		SQLiteDatabase db = null;
		// The path is the data directory string followed directly by the category name and ".db".
		// The file is never created here.
		File index_file = new File(UBActivity.getDataDir(context) + catName + ".db");
		try {
			// open index - first try without db creation
			db = 
				SQLiteDatabase.openDatabase(
						index_file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			Log.e("ub", "Deck.getDB: " + e);
		}
		return db;
	}

	/** Returns a read-only SQLiteDatabase
	 * 
	 * return null if it fails
	 * 
	 * The caller needs to call SQLiteDatabase.close() when done.
	 * 
	 */
	public static SQLiteDatabase getDB(Context context, String catName) {
		SQLiteDatabase db = null;
		// The path follows the same rule as in getWriteableDB.
		File index_file = new File(UBActivity.getDataDir(context) + catName + ".db");
		// Opened read-only without localized collators. Any SQLiteException is logged and null is
		// returned.
		try {
			// open index - first try without db creation
			db = 
				SQLiteDatabase.openDatabase(
						index_file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Log.e("ub", "Deck.getDB: " + e);
		}
		return db;
	}

	/** Fills decks with all decks in the catalog, keyed by deck id, and adds their ids to sortedDeckIds.
	 * 
	 * @param context - Currently executing context
	 * 
	 */
	public static void getAllDecksFromDB(Activity context, GraspCategory cat, HashMap<Integer,Deck> decks, Vector<Integer> sortedDeckIds) throws SQLException {
		// If the database cannot be opened or the query fails, decks and sortedDeckIds are left
		// unchanged.
		SQLiteDatabase db = Deck.getDB(context, cat.getName());
		if (db == null)
			return;

		int numDecks;
		Cursor cursor = null;
		Deck deck;

		try {        
			// "*" selects every column, so the optional deck_creator and created columns reach the
			// constructor when the table has them.
			cursor = db.query(Deck.deckTableName, new String[] {"*"}, null, 
					null, null, null, null);
		} catch (SQLiteException e) {
			Log.e("ub", "getAllDecksFromDB(): " + e.toString());  
		}

		if (cursor != null) {                

			Integer id;

			// The shared box serves only for progress, and its database is opened once for all
			// decks.
			CardBox cb = CardBox.getInstance(context);
			SQLiteDatabase cbDB = CardBox.getDB(context);

			numDecks = cursor.getCount();

			// With zero rows moveToFirst fails, but the loop then does not run.
			cursor.moveToFirst();
			// Walks the rows by count from the first one. sortedDeckIds receives ids in cursor
			// order, and a repeated id overwrites its map entry.
			for (int i = 0; i < numDecks; i++) {
				deck = new Deck(context, cursor, cat);
				// getProgress writes '.' as the decimal separator and "###.#" allows at most one
				// decimal, as in "33.3", so Float.parseFloat can read the result back.
				deck.setProgress(Float.parseFloat(cb.getProgress(cbDB, deck.getID(), "###.#")));
				id = deck.getID();
				decks.put(id, deck);
				sortedDeckIds.add(id);
				cursor.moveToNext();
			}
			cursor.close();
			cbDB.close();
		}
		db.close();
	}
	
	/**
	 * Each id maps to itself, so the map serves as a set. The caller owns db, and it is not closed
	 * here.
	 */
	public static HashMap<Integer,Integer> getAllDeckIDsFromDB(SQLiteDatabase db) throws SQLException {
		HashMap<Integer,Integer> ids = new HashMap<Integer,Integer>();
		int numDecks;
		Cursor cursor = null;
		try {        
			// A failed query is logged and leaves the map empty.
			cursor = db.query(Deck.deckTableName, new String[] {"id"}, null, 
					null, null, null, null);
		} catch (SQLiteException e) {
			Log.e("ub", "getAllDeckIDsFromDB(): " + e.toString());  
		}
		if (cursor != null) {                
			numDecks = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < numDecks; i++) {
				Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				ids.put(id,id);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return ids;
	}

	public static Deck getDeckFromDB(Activity context, GraspCategory cat, int deckId) {
		SQLiteDatabase db = Deck.getDB(context, cat.getName());
		if (db == null)
			return null;
		Deck deck;
		Cursor cursor = null;
		try {        
			// deckId is an int, so it is placed straight into the where clause.
			cursor = db.query(Deck.deckTableName, new String[] {"*"}, "id=" + deckId, 
					null, null, null, null);           
			// Only the first matching row is used.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				deck = new Deck(context, cursor, cat);
				SQLiteDatabase cbDB = CardBox.getDB(context);
				// Progress comes through the shared box, as in getAllDecksFromDB.
				deck.setProgress(Float.parseFloat(CardBox.getInstance(context).getProgress(cbDB, deckId, "###.#")));
				cbDB.close();
			} else {
				return null;
			}
		} catch (SQLException e) {
			// SQLException from the query or the constructor gives null. IllegalArgumentException
			// for a missing required column is not a SQLException and is not caught here.
			Log.e("ub", "Exception on query" + e.toString());
			return null;
		} finally {
			// Closes the database on every path, including the early null returns.
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return deck;
	}

	public String toString() {
		// Gives, for example, "5|Cardio|42.0%".
		return id + "|" + name + "|" + tempProgress + "%";  
	}

	public boolean getCreatedByMe() {
		return createdByMe;
	}

	public String getCreator() {
		return (deckCreator == null) ? "Unknown creator" : deckCreator;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getNumCompartments() {
		return numCompartments;
	}

	public float getProgress() {
		// The value is 0 until a loader or setProgress sets it.
		return tempProgress;
	}

	public void setFlashCards(HashMap<Integer, FlashCard> flashCards) {
		// A map set here is returned by getFlashCards without reloading; setting null makes the
		// next call load from the database.
		this.flashCards = flashCards;
	}

	public void setProgress(float p) {
		tempProgress = p;
	}
}
