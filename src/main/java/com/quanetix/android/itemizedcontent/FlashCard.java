/*
 * Reads a deck's flashcards from SQLite and turns each card's question and answer into displayable
 * strings. A card row holds only ids that point at rows of the data table, each holding a typed
 * blob. The static list methods build light card objects from one query. getFullFlashCard then
 * runs more queries on one card: two loadData calls and a loadNote call. loadData picks a
 * conversion by type, and its HTML branch can call back into loadData through loadFlashCardHTML.
 * Every query catches SQLException, logs it and gives back null or what was read so far, so
 * callers must handle empty results rather than exceptions.
 */
package com.quanetix.android.itemizedcontent;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

/**
 * One row of the flashcards table. Question and answer are stored as ids of rows in
 * flashcards_data.
 */
public class FlashCard {

	/**
	 * Names of the tables queried by the methods below.
	 */
	public static final String flashcardsTableName = "flashcards";
	public static final String flashcardsDataTableName = "flashcards_data";
	public static final String flashcardsOutTableName = "flashcards_out";
	
	/**
	 * Values of the data table's type column: loadData converts the first four, and loadNote
	 * selects rows of DATA_TYPE_NOTE.
	 */
	public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
	public static final String DATA_TYPE_TEXT_HTML = "text/html";
	public static final String DATA_TYPE_APP_LINK = "application/ub-link";
	public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
	public static final String DATA_TYPE_NOTE = "application/ub-note";

	private int id, deckId;
	private int questionId, answerId;	
	private String title;	
	private String question;
	private String answer;
	
	/**
	 * Only the private no-argument constructor sets this flag to true.
	 */
	private boolean isLastCard = false; // By default, we are not the last card
	/**
	 * The two types stay empty strings until getFullFlashCard sets them from what loadData
	 * recorded.
	 */
	private String questionType = "";
	private String answerType = "";
	private String note = null; // no note
	/**
	 * Nothing in this class reads catName from the database; only setCatName changes it.
	 */
	private String catName = "";

	/**
	 * Cards built from a cursor hold only their ids and title. Text, types and note are filled in
	 * by getFullFlashCard.
	 */
	public FlashCard(Cursor cursor) throws SQLException {
		// Columns are found by name, so a cursor lacking id, deck_id, title, question or answer
		// throws IllegalArgumentException. The cursor must already sit on a row, and it is not
		// moved here.
		id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		deckId = cursor.getInt(cursor.getColumnIndexOrThrow("deck_id"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		questionId = cursor.getInt(cursor.getColumnIndexOrThrow("question"));
		answerId = cursor.getInt(cursor.getColumnIndexOrThrow("answer"));
	}
	
	private FlashCard() { isLastCard = true; } //Construct a default last card (see getLastCard() below)
	
	public String getCatcode() {
		String catcode = "";
		// For an answer such as "l:abc:12:x" this returns "abc", the text between "l:" and the
		// next colon.
		if (answer != null && answer.startsWith("l:")) {
			catcode = answer.substring(2, answer.indexOf(":", 2));
		}
		return catcode;
	}

	/** Returns the string data described by the given data ID, and appends its data type to typeStorage if it is not null.
	 *
	 * Will retrieve the data for a flashcard's question or answer.
	 * Handles the following data types:
	 * 	text/plain - a normal text string
	 * 	text/html - HTML code whose embedded images are resolved
	 * 	application/ub-link - a text string detailing a UB link
	 * 	image/jpeg - returned as an inline base64 <img /> tag
	 *
	 * @param dataId - The ID of the data to retrieve
	 * @return String - The requested data, or null if error or unknown type
	 */
	private String loadData(SQLiteDatabase db, int dataId, StringBuffer typeStorage) {
		String result = null;

		try {
			// Only the first matching row is used, as the branch below calls moveToFirst once.
			Cursor cs = db.query(
					flashcardsDataTableName,
					new String[] { "id", "flashcard_id", "type", "data" }, 
					"id=\"" + dataId + "\"", null, null, null, null
			);

			if (cs != null && cs.getCount() > 0) {
				cs.moveToFirst();

				// Determine what type of data we're dealing with:
				String fcType = cs.getString(cs.getColumnIndexOrThrow("type"));
				// The type is appended, not replaced, so callers pass an empty buffer. It is
				// recorded even for unknown types, which leave the result null.
				if (typeStorage != null)
					typeStorage.append(fcType);
				// Every branch reads the same data blob; link and HTML text is processed further
				// before it becomes the result.
				if (fcType.equals(DATA_TYPE_APP_LINK)) {
                	byte[] data = cs.getBlob(cs.getColumnIndexOrThrow("data"));
                	// convert to string
                	result = loadLink(new String(data));
				} else if (fcType.equals(DATA_TYPE_TEXT_PLAIN)) {
					byte[] data = cs.getBlob(cs.getColumnIndexOrThrow("data"));
					// The bytes are decoded with the platform default charset.
					result = new String(data);
				} else if (fcType.equals(DATA_TYPE_IMAGE_JPEG)) {
					//Convert the BLOB to a base64 encoding that we then place within an <img /> tag to be displayed in a webview
					byte[] data = cs.getBlob(cs.getColumnIndexOrThrow("data"));
					try {
						// Base64 output is pure ASCII, so decoding it as ASCII gives the text of a
						// data URI, and the image shows inline without a file.
						result = "<img src=\"data:image/jpeg;base64," + new String(new Base64().encode(data),"ASCII") + "\" />";
					} catch (UnsupportedEncodingException e) {
						Log.e("ub", "FlashCard.loadData " + e.toString());
					}
				} else if (fcType.equals(DATA_TYPE_TEXT_HTML)) {
					byte[] data = cs.getBlob(cs.getColumnIndexOrThrow("data"));
					// Ids embedded in the HTML are loaded through loadData again, so HTML can
					// contain HTML or images from other data rows.
					result = loadFlashCardHTML(new String(data), db);
				} // end if (type)		
			} // end if (cursor)
			if (cs != null) cs.close();
		} catch (SQLException e) {
			Log.e("ub", "FlashCard.loadData exception on query" + e.toString());
		}
		return result;
	}

	/**
	 * Accepts: l:app_name:link_id:type raw link string (as found in database)
	 * Returns: ap:link_id:type
	 * Other strings are returned unchanged.
	 * 
	 * @param link - A raw link string
	 * @return String - A displayable, clickable link
	 */
	private String loadLink( String link ) {
		StringBuffer result = new StringBuffer();
		if (link.startsWith("l:")){
			String value = link.substring(2); //Strip "l:" from front
			// "l:app:12:t" gives "ap:12:t". With no second colon, indexOf returns -1, so "ap:" is
			// put before the whole remainder.
			value = "ap:" + value.substring(value.indexOf(":") + 1); //Replace app name with "ap:"
			if (value != null)
				result.append(value);
		} else {
			result.append(link);
		}
		return result.toString();
	}


	/**
	 * Replaces each img tag referring to "fcdid:<id>" with the data loaded for that id.
	 */
	private String loadFlashCardHTML(String data, SQLiteDatabase db) {
		// fullString is rebuilt after each replacement; beforeImgTag and afterImgTag hold the text
		// around the tag being replaced.
		String strImgTag = "", beforeImgTag, afterImgTag = "", fullString = data;
		int curIndex = 0, startIndex = 0, endIndex = 0;

		do {
			// Searches from the start on each pass. The loop advances only because each
			// replacement removes the matched "fcdid:".
			curIndex = fullString.indexOf("fcdid:");

			// Is the nearest < before fcdid the start of an img tag?
			if (curIndex != -1) {
				beforeImgTag = fullString.substring(0, curIndex);
				startIndex = beforeImgTag.lastIndexOf('<');

				// The "img" test only looks after the last '<' before the match. If it fails, the
				// whole remaining string is left unchanged.
				if (startIndex == -1 || beforeImgTag.indexOf("img", startIndex) == -1)
					break; // not an img tag; stop rather than loop on the same match
			}

			// For example, a<img src="fcdid:7">b gives beforeImgTag "a", loads data row 7 without
			// recording its type, takes afterImgTag "b" and leaves a, the loaded data and b.
			if (curIndex != -1) {              
				// Get all of our data in preparation for re-creation of the fcd data
				beforeImgTag = fullString.substring(0, startIndex);
				// The id runs from just after "fcdid:" (6 characters) to the next quote, e.g. <img
				// src="fcdid:42"> gives 42. A non-numeric id throws NumberFormatException, which
				// is not caught here.
				if ((endIndex = fullString.indexOf("\"", curIndex + 6)) != -1)
					strImgTag = loadData(db, Integer.parseInt(fullString.substring(curIndex + 6, endIndex)), null);
				else
					strImgTag = "";
				// Everything from the '<' through the first '>' after the id is replaced by the
				// loaded data. With no '>', the rest of the string is dropped.
				if ((endIndex = fullString.indexOf(">", curIndex + 6)) != -1) // + 1 to throw away ">"
					afterImgTag = fullString.substring(endIndex + 1);
				else
					afterImgTag = "";

				// Rebuild the HTML string
				fullString = beforeImgTag + strImgTag + afterImgTag;
			} // end if (curIndex != -1)
		}  while (curIndex != -1);

		return fullString;
	}

	/**
	 * Only the first note row of this card is used. Returns null when there is none or the query
	 * fails.
	 */
	private String loadNote(SQLiteDatabase db) {
		String result = null;

		try {
			// Uses this card's own id, so it works on a card built from a flashcards row.
			Cursor cs = db.query(
					flashcardsDataTableName,
					new String[] { "data" }, 
					"flashcard_id=\"" + this.getId() + "\" AND type=\"" + DATA_TYPE_NOTE + "\"", null, null, null, null
			);

			// Process the actual cursor we were given:
			if (cs != null && cs.getCount() > 0) {
				cs.moveToFirst();

				// The note blob is decoded with the platform default charset, like plain text in
				// loadData.
				byte[] data = cs.getBlob(cs.getColumnIndexOrThrow("data"));
				result = new String(data);
			} // end if (cursor)
			if (cs != null) cs.close();
		} catch (SQLException e) {
			Log.e("ub", "FlashCard.loadNote exception on query" + e.toString());
		}

		return result;
	}

	public static Cursor queryFlashCards(SQLiteDatabase db, int deckId) {
		// Row order is left to the database. The returned cursor is not closed here.
		return db.query(flashcardsTableName, new String[] { "*" }, "deck_id=\"" + deckId + "\"", null, null, null, null);
	}

	/**
	 * Returns a collection of flashcard objects of the given deck in the database provided (db)
	 * 
	 * Will return basic flashcard objects with title, id, question id, and answer id information.
	 * Does not fill in more advanced properties such as questionType, answerType, notes, etc
	 * @param db - The database to access
	 * @param deckId - The ID of the deck to access
	 * @return HashMap<Integer, FlashCard> - A collection of basic flashcard objects keyed by id
	 */
	public static HashMap<Integer, FlashCard> getAllFlashCardsFromDB(SQLiteDatabase db, int deckId) {
		// On SQLException the cards read so far are returned. Ids are unique keys, so a repeated
		// id keeps the last row.
		HashMap<Integer, FlashCard> flashCards = new HashMap<Integer, FlashCard>();
		FlashCard card;

		try {        
			int cardCount = 0;
			// Reuses queryFlashCards so both methods select the same rows.
			Cursor cursor = FlashCard.queryFlashCards(db, deckId);

			if (cursor != null) {
				cardCount = cursor.getCount();
				// getCount bounds the loop, so an empty cursor builds no cards, and moveToFirst on
				// it has no effect.
				cursor.moveToFirst();

				for (int i = 0; i < cardCount; i++) {
					// The constructor reads whatever row the cursor is on, which is why moveToNext
					// follows each card.
					card = new FlashCard(cursor);    
					flashCards.put(card.getId(), card);
					cursor.moveToNext();
				}                    
				cursor.close();
			}            
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}

		return flashCards;
	}

	/** Retrieves the flashcard IDs of all cards in the deck provided.
	 * 
	 * @param db - The handle of the database to access
	 * @param deckId - The ID of the deck to access
	 * @return Vector<Integer> - The list of IDs found in the given deck
	 */
	public static Vector<Integer> getAllFlashCardIDsFromDB(SQLiteDatabase db, int deckId) {
		// Ids are kept in the database's row order.
		Vector<Integer> flashcardIDList = new Vector<Integer>();

		try {        
			int cardCount = 0;
			Cursor cursor = db.query(
					flashcardsTableName, 
					new String[] { "id" }, 
					"deck_id=\"" + deckId + "\"", null, null, null, null
			);

			if (cursor != null) {
				cardCount = cursor.getCount();
				cursor.moveToFirst();

				for (int i = 0; i < cardCount; i++) {                                
					// Only the id column is fetched, so no FlashCard objects are built.
					flashcardIDList.add(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
					cursor.moveToNext();
				}                    
				cursor.close();
			}            
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}

		return flashcardIDList;
	}


	/**
	 * Retrieves a flashcard object with all its properties filled in (Question, answer, etc)
	 * @param db - Database containing the flashcard data
	 * @param flashCardId - The ID of the flashcard to retrieve
	 * @return FlashCard - The flashcard object described by the data, or null if not found
	 */
	public static FlashCard getFullFlashCard(SQLiteDatabase db, int flashCardId) {
		// Returns null when no row has this id.
		FlashCard fc = null;

		try {
			Cursor cs = db.query(
					flashcardsTableName, 
					new String[] { "*" }, 
					"id=\"" + flashCardId + "\"", null, null, null, null
			);

			// Did we find anything?
			if (cs != null && cs.getCount() > 0) {
				cs.moveToFirst();

				// The constructor takes ids and title from this row; the loads below each run
				// their own query with those ids.
				fc = new FlashCard(cs);

				// Fill in the question and answer with their types
				StringBuffer questionType = new StringBuffer();
				// Question and answer each get their own type buffer, and the note is loaded after
				// them.
				fc.setQuestion(fc.loadData(db, fc.getQuestionId(), questionType));
				fc.setQuestionType(questionType.toString());

				StringBuffer answType = new StringBuffer();
				fc.setAnswer(fc.loadData(db, fc.getAnswerId(), answType));
				fc.setAnswerType(answType.toString());

				// Retrieve any note associated with the card:
				fc.setNote(fc.loadNote(db));
			} // end if (cursor)
			// The cursor is closed only after all loads, though they use separate queries.
			if (cs != null) cs.close();

		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}

		return fc;
	}
	
	/** Returns a marker FlashCard flagged as the last card.
	 * 
	 * @return FlashCard instance for which isLastCard() is true
	 */
	public static FlashCard getLastCard() {
		// Marker card: all ids are 0, texts are null and the types are empty strings.
		return new FlashCard();
	}

	public String getAnswer() {
		return answer;
	}

	public int getAnswerId() {
		return answerId;
	}

	public String getAnswerType() {
		return answerType;
	}

	public String getCatName() {
		return catName;
	}

	public int getDeckId() {
		return deckId;
	}

	public int getId() {
		return id;
	}

	/**
	 * Null when the card has no note or was not filled in by getFullFlashCard.
	 */
	public String getNotes() {
		return note;
	}

	public String getQuestion() {
		return question;
	}

	public int getQuestionId() {
		return questionId;
	}

	public String getQuestionType() {
		return questionType;
	}

	public String getTitle() {
		return title;
	}
	
	public boolean isLastCard() {
		return isLastCard;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setAnswerType(String type) {
		this.answerType = type;
	}

	public void setCatName(String name) {
		this.catName = name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setQuestionType(String type) {
		this.questionType = type;
	}
}
