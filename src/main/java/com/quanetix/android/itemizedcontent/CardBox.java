/*
 * Keeps the spaced-repetition state of flashcard decks in a private SQLite database and picks the
 * next card to study. presentCard first brings the box in line with the deck's current card ids,
 * then records the previous answer, then queries for the next card. getProgress scores a deck from
 * the same rows and from the compartment count that only presentCard stores. Each operation that
 * takes no database opens and closes its own; getProgress uses the one the caller passes. Card
 * contents come from the category database through Deck and FlashCard.
 */
package com.quanetix.android.itemizedcontent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.Models.CardboxEntry;
import com.quanetix.android.flashcards.Models.CardboxModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The card box a deck is studied with. Each card of a deck sits in one of the deck's compartments
 * (0 = first) at a position. A card answered right moves up one compartment, one answered wrong
 * goes back to the first; either way it goes behind the others. Cards are presented from the
 * lowest compartment below the top one, in position order, and the deck is done when all its
 * cards are in the top compartment. The box is kept in its own writable database, cardbox.db.
 */
public class CardBox {

	private static final String DBNAME = "cardbox.db";
	private static final String CARDBOX_TABLE = "cardbox";
	private static final String DECKS_TABLE = "cardbox_decks";

	private static CardBox instance = null;

	private Context context;
	private GraspCategory cat;

	/**
	 * The category is the one whose flashcard database the presented cards are read from.
	 */
	public CardBox(Context context, GraspCategory cat) {
		this.context = context;
		this.cat = cat;
	}

	/**
	 * The card box without a category: enough for progress and reset.
	 */
	public static CardBox getInstance(Context context) {
		// The shared instance is built from the application context and has a null cat, so it can
		// serve getProgress and resetCardbox, but presentCard would fail once it has a card to
		// load.
		if (instance == null)
			instance = new CardBox(context.getApplicationContext(), null);
		return instance;
	}

	/** Returns the card box database, created when missing.
	 * 
	 * The caller needs to call SQLiteDatabase.close() when done.
	 */
	public static SQLiteDatabase getDB(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(DBNAME, 0, null);
		// Both tables are created if needed on every open, so any method may be the first to touch
		// the box.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CARDBOX_TABLE
				+ " (deck_id INTEGER, flashcard_id INTEGER, compartment INTEGER, position INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DECKS_TABLE + " (deck_id INTEGER PRIMARY KEY, num_compartments INTEGER)");
		return db;
	}

	private static CardboxModel loadModel(SQLiteDatabase db, int deckId) {
		CardboxModel model = new CardboxModel(deckId);
		Cursor c = db.query(CARDBOX_TABLE, new String[] { "flashcard_id", "compartment", "position" },
				"deck_id=?", new String[] { String.valueOf(deckId) }, null, null, null);
		while (c.moveToNext())
			model.addEntry(new CardboxEntry(deckId, c.getInt(0), c.getInt(1), c.getInt(2)));
		c.close();
		return model;
	}

	private static int nextPosition(SQLiteDatabase db, int deckId) {
		// The next position is the highest in use plus one, or 1 when the deck has no rows.
		// Positions only grow, so a card that is given a new position always lands behind all
		// others.
		Cursor c = db.rawQuery("SELECT COALESCE(MAX(position), 0) + 1 FROM " + CARDBOX_TABLE + " WHERE deck_id=?",
				new String[] { String.valueOf(deckId) });
		c.moveToFirst();
		int pos = c.getInt(0);
		c.close();
		return pos;
	}

	/** Records the answer to the last card shown and returns the next card to study.
	 * 
	 * @param lastCardId - the card just shown, 0 for none
	 * @param gotRight - whether it was answered right
	 * @return the next card with all its data, FlashCard.getLastCard() when every card is in the
	 * top compartment, or null when the deck has no cards
	 */
	public FlashCard presentCard(Deck deck, int lastCardId, boolean gotRight) {
		int deckId = deck.getID();
		String[] deckArg = new String[] { String.valueOf(deckId) };
		int top = deck.getNumCompartments() - 1;
		int nextId = 0;
		boolean hasCards;

		SQLiteDatabase db = getDB(context);
		try {
			ContentValues cv = new ContentValues();
			cv.put("deck_id", deckId);
			cv.put("num_compartments", deck.getNumCompartments());
			// Replacing on conflict keeps one decks row per deck, holding the current compartment
			// count that getProgress reads.
			db.insertWithOnConflict(DECKS_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

			// The box follows the deck: new cards go behind the others in the first compartment,
			// cards gone from the deck leave the box.
			Vector<Integer> ids = deck.getFlashCardIds();
			List<Integer> boxed = loadModel(db, deckId).getCardIds();
			for (Integer id : ids) {
				if (!boxed.contains(id)) {
					cv = new ContentValues();
					cv.put("deck_id", deckId);
					cv.put("flashcard_id", id);
					cv.put("compartment", 0);
					cv.put("position", nextPosition(db, deckId));
					db.insert(CARDBOX_TABLE, null, cv);
				}
			}
			// Cards whose ids the deck no longer returns are removed from the box.
			for (Integer id : boxed) {
				if (!ids.contains(id))
					db.delete(CARDBOX_TABLE, "deck_id=? AND flashcard_id=?", new String[] { String.valueOf(deckId), String.valueOf(id) });
			}
			// hasCards reflects the deck's ids, not the box rows.
			hasCards = ids.size() > 0;

			if (lastCardId != 0) {
				// With 3 compartments, top = 2: a right answer moves a card from 0 to 1 or from 1
				// to 2, and MIN keeps a card already at 2 there; a wrong answer sets it to 0.
				// Either way it gets a fresh position behind the others.
				db.execSQL("UPDATE " + CARDBOX_TABLE + " SET compartment = " + (gotRight ? "MIN(compartment + 1, ?)" : "?")
						+ ", position = ? WHERE deck_id = ? AND flashcard_id = ?",
						new Object[] { gotRight ? top : 0, nextPosition(db, deckId), deckId, lastCardId });
			}

			// Cards in the top compartment are excluded, and the ordering with limit "1" picks the
			// card with the lowest compartment and, within it, the lowest position. For example,
			// with A(0,1), B(0,2) and C(1,3), answering A right makes it (1,4), so B comes next.
			Cursor c = db.query(CARDBOX_TABLE, new String[] { "flashcard_id" }, "deck_id=? AND compartment<?",
					new String[] { deckArg[0], String.valueOf(top) }, null, null, "compartment, position", "1");
			if (c.moveToFirst())
				nextId = c.getInt(0);
			c.close();
		} finally {
			db.close();
		}

		// A deck without cards gives null even when an answer was just recorded.
		if (!hasCards)
			return null;
		// A nextId of 0 means no card is left below the top compartment.
		if (nextId == 0)
			return FlashCard.getLastCard();

		// The box database is already closed here. cat must be non-null, which the shared
		// instance's is not.
		SQLiteDatabase fcDB = Deck.getDB(context, cat.getName());
		if (fcDB == null)
			return null;
		FlashCard card = FlashCard.getFullFlashCard(fcDB, nextId);
		fcDB.close();
		return card;
	}

	/** Returns how far the deck has come, in percent formatted with the DecimalFormat pattern:
	 * the cards' compartments added up against all cards in the top one (0 before any study).
	 */
	public String getProgress(SQLiteDatabase db, int deckId, String pattern) {
		// US symbols give '.' as the decimal separator, which the Float.parseFloat calls in Deck
		// rely on.
		DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
		CardboxModel model = loadModel(db, deckId);
		int numCards = model.getCardIds().size();
		int top = 0;
		Cursor c = db.query(DECKS_TABLE, new String[] { "num_compartments" }, "deck_id=?",
				new String[] { String.valueOf(deckId) }, null, null, null);
		if (c.moveToFirst())
			top = c.getInt(0) - 1;
		c.close();
		if (numCards == 0 || top <= 0)
			return df.format(0);

		int sum = 0;
		// Compartment 0 adds nothing. For 4 cards with top = 2, two in compartment 1 and one in
		// compartment 2: sum = 1*2 + 2*1 = 4, and 100*4/(4*2) = 50, which "###.#" formats as "50".
		for (int compartment = 1; compartment <= top; compartment++)
			sum += compartment * model.getSizeForCompartment(compartment);
		// 100f makes the division floating-point, so 1 of 3 gives 33.333…, shown as "33.3".
		return df.format(100f * sum / (numCards * top));
	}

	/**
	 * Puts every card of the deck back in the first compartment.
	 */
	public void resetCardbox(int deckId) {
		SQLiteDatabase db = getDB(context);
		try {
			ContentValues cv = new ContentValues();
			cv.put("compartment", 0);
			// Positions are kept, so the old order survives within compartment 0, and the decks
			// row stays.
			db.update(CARDBOX_TABLE, cv, "deck_id=?", new String[] { String.valueOf(deckId) });
		} finally {
			db.close();
		}
	}
}
