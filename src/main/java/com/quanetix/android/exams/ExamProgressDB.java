/*
 * Keeps per-device exam progress in a SQLite database, opened through one shared helper instance.
 * getExamSession finds or creates the session number that every other call takes, so it comes
 * first. Answers are then written with updateQuestion and read back through getAnswer,
 * getExamProgDBRows and getNumQuestionsAnswered, while setQuestionList fixes the order of the
 * questions. completeExam and resetExam change the sessions row, and that row decides whether the
 * next getExamSession call reuses a session or starts a new one.
 */
package com.quanetix.android.exams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The progress of exams on this device, by exam (UTID) and instance (the instID of the exam link,
 * or else its mode). Each instance has numbered sessions: the current one is the newest that is
 * not closed. Completing a study session closes it, so a new one follows; a completed test stays
 * current, with its score, until it is reset. Tables:
 * sessions(utid, inst_id, session, completed, closed),
 * answers(utid, inst_id, session, question_code, ans_list, correct, time_stamp) and
 * question_lists(utid, inst_id, session, pos, question_code), the questions a session asks.
 */
public class ExamProgressDB extends SQLiteOpenHelper {

	/**
	 * Created once from the application context, so the helper does not keep a reference to an
	 * Activity.
	 */
	private static ExamProgressDB instance = null;

	private ExamProgressDB(Context context) {
		// Creates examprogress.db at schema version 1; SQLiteOpenHelper runs onCreate only when
		// the file does not exist yet.
		super(context, "examprogress.db", null, 1);
	}

	public static ExamProgressDB getDB(Context context) {
		if (instance == null)
			instance = new ExamProgressDB(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sessions (utid TEXT, inst_id TEXT, session INTEGER, completed INTEGER, closed INTEGER)");
		// The primary key allows one answer row per question per session. updateQuestion relies on
		// it to overwrite an answer instead of adding a row.
		db.execSQL("CREATE TABLE answers (utid TEXT, inst_id TEXT, session INTEGER, question_code INTEGER, ans_list TEXT, correct TEXT, time_stamp TEXT,"
				+ " PRIMARY KEY (utid, inst_id, session, question_code))");
		// This table has no key. setQuestionList deletes a session's rows before inserting, so
		// each position appears once per session.
		db.execSQL("CREATE TABLE question_lists (utid TEXT, inst_id TEXT, session INTEGER, pos INTEGER, question_code INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Builds the arguments in the order SESSION_WHERE names its placeholders: utid, inst_id, then
	 * session.
	 */
	private static String[] args(String utid, String instId, int session) {
		return new String[] { utid, instId, String.valueOf(session) };
	}

	private static final String SESSION_WHERE = "utid=? AND inst_id=? AND session=?";

	/**
	 * Returns the current session of the exam instance; when there is none, a new one if create,
	 * else -1.
	 */
	public int getExamSession(String utid, String instId, boolean create) {
		SQLiteDatabase db = getWritableDatabase();
		int session = -1;
		// Picks the newest open session. For example, session 1 closed and session 2 open gives 2.
		Cursor c = db.rawQuery("SELECT session FROM sessions WHERE utid=? AND inst_id=? AND closed=0 ORDER BY session DESC LIMIT 1",
				new String[] { utid, instId });
		if (c.moveToFirst())
			session = c.getInt(0);
		c.close();
		// With no open session, the new number is one past the highest ever used for this exam
		// instance, closed sessions included, so numbers are not reused. With no rows at all,
		// COALESCE gives 0 + 1 = 1.
		if (session == -1 && create) {
			c = db.rawQuery("SELECT COALESCE(MAX(session), 0) + 1 FROM sessions WHERE utid=? AND inst_id=?", new String[] { utid, instId });
			c.moveToFirst();
			session = c.getInt(0);
			c.close();
			ContentValues cv = new ContentValues();
			cv.put("utid", utid);
			cv.put("inst_id", instId);
			cv.put("session", session);
			cv.put("completed", 0);
			cv.put("closed", 0);
			// The new row starts open and not completed, so the next call with create false
			// returns it.
			db.insert("sessions", null, cv);
		}
		return session;
	}

	/**
	 * The answers saved for the session, unanswered questions included.
	 */
	public ArrayList<ExamProgressDBRow> getExamProgDBRows(String utid, int session, String instId) {
		ArrayList<ExamProgressDBRow> rows = new ArrayList<ExamProgressDBRow>();
		// No ORDER BY is given, so rows come back in the order SQLite returns them, not question
		// order.
		Cursor c = getReadableDatabase().query("answers", new String[] { "question_code", "ans_list", "correct", "time_stamp" },
				SESSION_WHERE, args(utid, instId, session), null, null, null);
		while (c.moveToNext()) {
			ExamProgressDBRow r = new ExamProgressDBRow();
			r.question_code = c.getInt(0);
			r.ans_list = c.getString(1);
			r.correct = c.getString(2);
			r.time_stamp = c.getString(3);
			rows.add(r);
		}
		c.close();
		return rows;
	}

	/**
	 * The questions the session asks, in order; empty when it asks them all in the exam's order.
	 */
	public ArrayList<Integer> getExamQCodesFromQuestionListTable(String utid, int session, String instId) {
		ArrayList<Integer> qcodes = new ArrayList<Integer>();
		Cursor c = getReadableDatabase().query("question_lists", new String[] { "question_code" },
				SESSION_WHERE, args(utid, instId, session), null, null, "pos");
		while (c.moveToNext())
			qcodes.add(c.getInt(0));
		c.close();
		return qcodes;
	}

	/**
	 * Replaces the session's list: old rows are deleted first, then each code is stored with its
	 * index as pos. For example, [17, 4, 9] is stored as pos 0, 1 and 2. An empty list only clears
	 * the rows.
	 */
	public void setQuestionList(String utid, int session, String instId, ArrayList<Integer> qcodes) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("question_lists", SESSION_WHERE, args(utid, instId, session));
		for (int i = 0; i < qcodes.size(); i++) {
			ContentValues cv = new ContentValues();
			cv.put("utid", utid);
			cv.put("inst_id", instId);
			cv.put("session", session);
			cv.put("pos", i);
			cv.put("question_code", qcodes.get(i));
			db.insert("question_lists", null, cv);
		}
	}

	/**
	 * Saves the choices made for a question ("" for none) and whether they are correct, stamped
	 * with the time.
	 */
	public void updateQuestion(String utid, int session, int qcode, String choice, String correct, String instId) {
		ContentValues cv = new ContentValues();
		cv.put("utid", utid);
		cv.put("inst_id", instId);
		cv.put("session", session);
		cv.put("question_code", qcode);
		cv.put("ans_list", choice);
		cv.put("correct", correct);
		cv.put("time_stamp", String.valueOf(System.currentTimeMillis()));
		// With the primary key, CONFLICT_REPLACE overwrites an earlier answer to the same question
		// in the same session, so only the latest choices and time are kept.
		getWritableDatabase().insertWithOnConflict("answers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The choices saved for the question, or null.
	 */
	public String getAnswer(String utid, int session, int qcode, String instId) {
		String answer = null;
		Cursor c = getReadableDatabase().query("answers", new String[] { "ans_list" },
				SESSION_WHERE + " AND question_code=?", new String[] { utid, instId, String.valueOf(session), String.valueOf(qcode) },
				null, null, null);
		// Returns null when the question has no row, which is different from "" for a saved empty
		// choice.
		if (c.moveToFirst())
			answer = c.getString(0);
		c.close();
		return answer;
	}

	/**
	 * Marks the session completed; in study mode this also closes it.
	 */
	public void completeExam(String utid, int session, String instId, String mode) {
		ContentValues cv = new ContentValues();
		cv.put("completed", 1);
		// Only the exact string "study" sets closed; any other mode writes 0, which keeps the
		// session current.
		cv.put("closed", mode.equals("study") ? 1 : 0);
		getWritableDatabase().update("sessions", cv, SESSION_WHERE, args(utid, instId, session));
	}

	/**
	 * Clears the session's answers and question list, and its completion.
	 */
	public void resetExam(String utid, int session, String instId) {
		SQLiteDatabase db = getWritableDatabase();
		// The sessions row and its number are kept, and closed is left as it was. A reset test
		// session therefore stays the one getExamSession returns.
		db.delete("answers", SESSION_WHERE, args(utid, instId, session));
		db.delete("question_lists", SESSION_WHERE, args(utid, instId, session));
		ContentValues cv = new ContentValues();
		cv.put("completed", 0);
		db.update("sessions", cv, SESSION_WHERE, args(utid, instId, session));
	}

	public boolean isExamCompleted(String utid, int session, String instId) {
		Cursor c = getReadableDatabase().query("sessions", new String[] { "completed" },
				SESSION_WHERE, args(utid, instId, session), null, null, null);
		// Also false when no row exists for that session.
		boolean completed = c.moveToFirst() && c.getInt(0) == 1;
		c.close();
		return completed;
	}

	/**
	 * The number of questions the session has answers for; instId as for the other calls.
	 */
	public int getNumQuestionsAnswered(String utid, int session, String instId) {
		// Rows with an empty ans_list (saved skips) are not counted. NULL rows are not counted
		// either, because a SQL comparison with NULL is never true.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM answers WHERE " + SESSION_WHERE + " AND ans_list<>''",
				args(utid, instId, session));
		// COUNT(*) always yields exactly one row, so moveToFirst needs no check.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
