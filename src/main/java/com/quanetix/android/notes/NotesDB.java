/*
 * Stores notes in one SQLite table and serves both the note screens and the sync. Every read and
 * write opens its own handle through openOrCreateDB, which also creates the table, and closes it
 * before returning, so no connection is held between calls; query turns rows into Note objects.
 * Writes made here stamp the time column with now, and getNotesByDate selects on that column for
 * the upload. Server writes keep the server's time and match rows by place rather than by id.
 * Deletions made here are also logged in NotesDeletedDB, but those the server asked for are not.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.SyncNotes;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

/**
 * The notes, in the NOTE_TABLE of notes.db (beside NotesDeletedDB's UNNOTE_TABLE). A note is
 * located by catcode, code, startLocation and length; citation notes have catcode 364 and the
 * PMID as code. The time column is when the note was last changed here, or the server's date for
 * a note the server sent; the sync sends the notes changed since the last sync.
 */
public class NotesDB {
	public static final String TAG = "NotesDB";
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "NOTE_TABLE";
	/**
	 * Used on every open through CREATE TABLE IF NOT EXISTS, so a change here does not alter a
	 * table that already exists.
	 */
	private static final String COLUMNS = "(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, catcode INTEGER, "
			+ "code INTEGER, startLocation TEXT, length INTEGER, color TEXT, time INTEGER, note TEXT, title TEXT, "
			+ "screenName TEXT);";

	/**
	 * Created on the first getInstance call and bound to the application context, so it outlives
	 * any activity that asked for it.
	 */
	private static NotesDB instance;
	private Context context;

	public NotesDB(Context context) {
		this.context = context;
	}

	public static NotesDB getInstance(Context context) {
		if (instance == null) {
			instance = new NotesDB(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteDatabase openDB() {
		SQLiteDatabase db = null;
		try {
			// CREATE_IF_NECESSARY makes the file on first use; NO_LOCALIZED_COLLATORS opens it
			// without the localized collator.
			db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + DBNAME, null,
					SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
					| SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException se) {
			// A failure is only logged; callers get null and treat it as empty or as nothing to
			// do.
			Log.e(TAG, "openDB: " + se.toString());
		}
		return db;
	}

	/**
	 * Returns null when the file cannot be opened. Each call opens a new handle that the caller
	 * closes.
	 */
	private SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = openDB();
		if (db != null) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + COLUMNS);
		}
		return db;
	}

	/**
	 * Syncs the notes; when the notes table does not exist yet it is created and the sync asks the
	 * server for all notes (initial sync).
	 */
	public void syncOrCreateAndSync(Context c, Handler afterSyncHandler) {
		boolean initial = false;
		SQLiteDatabase db = openDB();
		if (db != null) {
			// Checks for the table before creating it, because afterwards the answer would always
			// be yes. A missing table means the sync starts as an initial one.
			Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { TABLE_NAME });
			initial = cur.getCount() == 0;
			cur.close();
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + COLUMNS);
			db.close();
		}
		// Runs even when the file could not be opened, and then it runs as a non-initial sync.
		SyncNotes.getSyncNotes(c).sync(afterSyncHandler, initial);
	}

	// Reads

	private ArrayList<Note> query(String where, String[] args, String orderBy) {
		ArrayList<Note> notes = new ArrayList<Note>();
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return notes;
		}
		// Null columns selects every column; where and args come from the callers as bound ?
		// parameters.
		Cursor cur = db.query(TABLE_NAME, null, where, args, null, null, orderBy);
		while (cur.moveToNext()) {
			Note.Color color;
			try {
				// An unknown or missing colour name makes valueOf throw, so the note falls back to
				// yellow and still loads.
				color = Note.Color.valueOf(cur.getString(cur.getColumnIndex("color")));
			} catch (Exception e) {
				color = Note.Color.yellow;
			}
			notes.add(new Note(cur.getInt(cur.getColumnIndex("id")),
					Note.Type.valueOf(cur.getString(cur.getColumnIndex("type"))),
					cur.getInt(cur.getColumnIndex("catcode")),
					cur.getInt(cur.getColumnIndex("code")),
					cur.getInt(cur.getColumnIndex("length")),
					cur.getString(cur.getColumnIndex("startLocation")),
					color,
					cur.getLong(cur.getColumnIndex("time")),
					cur.getString(cur.getColumnIndex("note")),
					cur.getString(cur.getColumnIndex("title")),
					cur.getString(cur.getColumnIndex("screenName"))));
			Note n = notes.get(notes.size() - 1);
			// The filled-in title is set on the returned Note only, and the row keeps its empty
			// title.
			if (n.getCatcode() != MedlineCategory.MEDLINE_CATCODE && (n.getTitle() == null || n.getTitle().isEmpty())) {
				// a topic's note from the server comes without a title (a citation's is fetched by
				// the sync): the topic's, once its category is here
				n.setTitle(n.toRecord(context).getTitle(context));
			}
		}
		cur.close();
		db.close();
		return notes;
	}

	/**
	 * The notes of one record or citation, in the order they were made.
	 */
	public ArrayList<Note> getNotesListByCode(Context c, int code) {
		// Creation order comes from the autoincrement id.
		return query("code = ?", new String[] { String.valueOf(code) }, "id ASC");
	}

	/**
	 * The notes of one record or citation as JSON (Note.toJSON), for the page's highlights.
	 */
	public JSONArray getNotesByCode(Context c, int code) {
		JSONArray result = new JSONArray();
		for (Note n : getNotesListByCode(c, code)) {
			result.put(n.toJSON());
		}
		return result;
	}

	/**
	 * All notes, the newest first when newestFirst, else in the order they were made.
	 */
	public ArrayList<Note> getAllNotes(Context c, boolean newestFirst) {
		// Newest first sorts on time, which is the last local change or the server's date, not the
		// creation time.
		return query(null, null, newestFirst ? "time DESC" : "id ASC");
	}

	public Note getNoteById(Context c, int id) {
		ArrayList<Note> notes = query("id = ?", new String[] { String.valueOf(id) }, null);
		return notes.isEmpty() ? null : notes.get(0);
	}

	public int activeNotesSize(Context c) {
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return 0;
		}
		// Counts rows directly rather than loading Note objects, so no titles are looked up.
		Cursor cur = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
		int n = cur.moveToFirst() ? cur.getInt(0) : 0;
		cur.close();
		db.close();
		return n;
	}

	/**
	 * The notes made or changed here since sinceMs, for the sync. Other people's notes (PBN) are
	 * not ours to send.
	 */
	public Vector<Note> getNotesByDate(Context c, long sinceMs) {
		// The bound is inclusive, so a note stamped exactly at sinceMs is sent; the oldest change
		// comes first.
		return new Vector<Note>(query("time >= ? AND type != ?",
				new String[] { String.valueOf(sinceMs), Note.Type.PBN.name() }, "time ASC"));
	}

	/**
	 * All notes; pink, green and yellow ones; my blue notes; and the blue notes of each other
	 * author, titled with INDIVIDUAL_BLUE_PREFIX.
	 */
	public ArrayList<NoteFilter> getAllFilters(Context c) {
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		String all = c.getString(R.string.filter_notes);
		filters.add(new NoteFilter(NoteFilter.Type.ALL, all, all));
		filters.add(new NoteFilter(NoteFilter.Type.COLOR, "Pink", Note.Color.pink.name()));
		filters.add(new NoteFilter(NoteFilter.Type.COLOR, "Green", Note.Color.green.name()));
		filters.add(new NoteFilter(NoteFilter.Type.COLOR, "Yellow", Note.Color.yellow.name()));
		// The my-blue filter is offered only when at least one MBN note exists.
		if (!query("type = ?", new String[] { Note.Type.MBN.name() }, null).isEmpty()) {
			filters.add(new NoteFilter(NoteFilter.Type.SCREENNAME, NoteFilter.MY_BLUE_VALUE, NoteFilter.MY_BLUE_VALUE));
		}
		ArrayList<String> names = new ArrayList<String>();
		// Sorted by author so the per-author filters come out in order; names already seen are
		// skipped, leaving one filter per author.
		for (Note n : query("type = ?", new String[] { Note.Type.PBN.name() }, "screenName ASC")) {
			if (!names.contains(n.getScreenName())) {
				names.add(n.getScreenName());
				filters.add(new NoteFilter(NoteFilter.Type.SCREENNAME, NoteFilter.INDIVIDUAL_BLUE_PREFIX + n.getScreenName(), n.getScreenName()));
			}
		}
		return filters;
	}

	public ArrayList<Note> getFilteredNotes(Context c, NoteFilter nf) {
		switch (nf.getType()) {
		case COLOR:
			// The value is a colour's enum name, matched against the stored color text.
			return query("color = ?", new String[] { nf.getValue() }, "time DESC");
		case SCREENNAME:
			if (NoteFilter.MY_BLUE_VALUE.equals(nf.getValue())) {
				return query("type = ?", new String[] { Note.Type.MBN.name() }, "time DESC");
			}
			return query("type = ? AND screenName = ?", new String[] { Note.Type.PBN.name(), nf.getValue() }, "time DESC");
		default:
			// ALL, and any other type, falls back to every note, newest first.
			return getAllNotes(c, true);
		}
	}

	// Writes

	private ContentValues getValues(Note n, long time) {
		// Shared by all writes. id is left out, so inserts get a new one and updates keep theirs.
		// The time is passed in, so callers choose now or the server's date.
		ContentValues cv = new ContentValues();
		cv.put("type", n.getType().name());
		cv.put("catcode", n.getCatcode());
		cv.put("code", n.getCode());
		cv.put("startLocation", n.getStartLocation());
		cv.put("length", n.getLength());
		cv.put("color", n.getColor().name());
		cv.put("time", time);
		cv.put("note", n.getNote());
		cv.put("title", n.getTitle());
		cv.put("screenName", n.getScreenName());
		return cv;
	}

	/**
	 * Stores a new note made here and returns its id, which is also set on the note.
	 */
	public int addNote(Note n) {
		return addNote(n, false);
	}

	/**
	 * A note from the server keeps the server's date; one made here is dated now.
	 */
	public int addNote(Note n, boolean fromServer) {
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return -1;
		}
		// insert returns -1 on failure, and that value then becomes the note's id as well.
		int id = (int) db.insert(TABLE_NAME, null, getValues(n, fromServer ? n.getTime() : System.currentTimeMillis()));
		db.close();
		n.setDBId(id);
		return id;
	}

	public void updateNote(Note n) {
		// Matches by the local id and re-dates the note to now, so getNotesByDate picks it up for
		// the next sync.
		update(getValues(n, System.currentTimeMillis()), "id = ?", new String[] { String.valueOf(n.getDBID()) });
	}

	/**
	 * Deletes the note and logs it in NotesDeletedDB, which starts a sync.
	 */
	public void removeNote(Note n) {
		delete("id = ?", new String[] { String.valueOf(n.getDBID()) });
		NotesDeletedDB.getNotesDeletedDB(context).addNote(n);
	}

	// Notes the server sent match ours by place: by catcode, code, startLocation and length, and
	// for other people's notes (PBN) also by author.

	private String getPlaceWhere(Note n) {
		// A non-PBN note matches any non-PBN row at the same place regardless of author, while a
		// PBN note must also match the type and the screenName.
		return "catcode = ? AND code = ? AND startLocation = ? AND length = ? AND "
				+ (n.getType() == Note.Type.PBN ? "type = ? AND screenName = ?" : "type != ?");
	}

	private String[] getPlaceArgs(Note n) {
		// The fifth argument is the PBN name in both forms, because both where clauses use it
		// once; a PBN note adds its author as a sixth.
		String[] place = { String.valueOf(n.getCatcode()), String.valueOf(n.getCode()), n.getStartLocation(),
				String.valueOf(n.getLength()), Note.Type.PBN.name() };
		if (n.getType() != Note.Type.PBN) {
			return place;
		}
		return new String[] { place[0], place[1], place[2], place[3], place[4], n.getScreenName() };
	}

	public boolean containsNote(Note n) {
		return !query(getPlaceWhere(n), getPlaceArgs(n), null).isEmpty();
	}

	/**
	 * Deletes the note the server deleted; it is not logged for the sync.
	 */
	public void removeServerNote(Note n) {
		delete(getPlaceWhere(n), getPlaceArgs(n));
	}

	/**
	 * Takes the server's colour, text, type and date for the note at the same place; the title
	 * stays.
	 */
	public void updateServerNote(Note n) {
		// Keeps the server's time rather than now; title is removed from the values so the stored
		// title is not overwritten.
		ContentValues cv = getValues(n, n.getTime());
		cv.remove("title");
		update(cv, getPlaceWhere(n), getPlaceArgs(n));
	}

	/**
	 * Gives a citation note the citation's title, fetched from the literature service. Runs on the
	 * sync's thread.
	 */
	public void updateNoteTitleForCitation(int pmid, int dbId) {
		// A blocking network call, hence the sync thread; a null or empty title leaves the row
		// unchanged.
		String title = RecordViewClient.getCitationTitleUnthreaded(context, new MedlineCategory(context), String.valueOf(pmid));
		if (title != null && title.length() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("title", title);
			update(cv, "id = ?", new String[] { String.valueOf(dbId) });
		}
	}

	/**
	 * Does nothing when the database cannot be opened.
	 */
	private void update(ContentValues cv, String where, String[] args) {
		SQLiteDatabase db = openOrCreateDB();
		if (db != null) {
			db.update(TABLE_NAME, cv, where, args);
			db.close();
		}
	}

	private void delete(String where, String[] args) {
		SQLiteDatabase db = openOrCreateDB();
		if (db != null) {
			db.delete(TABLE_NAME, where, args);
			db.close();
		}
	}
}
