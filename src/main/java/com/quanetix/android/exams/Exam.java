package com.quanetix.android.exams;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Only the header fields travel through a Parcel; questions, session order and scores are rebuilt
 * after unparceling.
 */
public class Exam implements Parcelable {
	public enum TSDBCol { id, title, description, about_code, version }
	
	public int id, aboutCode, version, catCode;
	public String title, description;
	private HashMap<Integer, Question> questions = new HashMap<Integer, Question>();
	private ArrayList<Integer> qCodes = new ArrayList<Integer>();
	private ArrayList<Integer> qCodesForCurSession = new ArrayList<Integer>();
	private int numQuestionsAnswered = 0, numQuestionsCorrect = 0;
	private boolean randomize = false;
	
	public Exam(Cursor c, int catCode) {
		this.id = c.getInt(c.getColumnIndexOrThrow(TSDBCol.id.name()));
		this.title = c.getString(c.getColumnIndexOrThrow(TSDBCol.title.name()));
		this.description = c.getString(c.getColumnIndexOrThrow(TSDBCol.description.name()));
		this.aboutCode = c.getInt(c.getColumnIndexOrThrow(TSDBCol.about_code.name()));
		this.version = c.getInt(c.getColumnIndexOrThrow(TSDBCol.version.name()));
		this.catCode = catCode;
	}
	public Exam(Parcel p) {
		this.id = p.readInt();
		this.title = p.readString();
		this.description = p.readString();
		this.aboutCode = p.readInt();
		this.version = p.readInt();
		this.catCode = p.readInt();
	}
	/**
	 * Example: category 3, version 2, id 17 gives "3-2-17", the key for progress rows.
	 */
	public String getUTID() { return this.catCode+"-"+this.version+"-"+this.id; }
	public void addQuestion(Question q) {
		this.questions.put(q.code, q);
		this.qCodes.add(q.code);
	}
	/**
	 * A non-empty session list overrides the full question set for counting and indexing.
	 */
	public int getNumQuestions() {
		if (this.qCodesForCurSession.size() > 0)
			return this.qCodesForCurSession.size();
		return this.questions.size(); 
	}
	public Question getQuestion(int i) { 
		if (this.qCodesForCurSession.size() > 0)
			return this.questions.get(this.qCodesForCurSession.get(i));
		return this.questions.get(this.qCodes.get(i)); 
	}
	public void setRandomize(boolean r) { this.randomize = r; }
	
	/**
	 * Recomputes answered and correct counts from stored rows for this session and instance. A row
	 * whose question code is not in this exam throws.
	 */
	public int updateQuestionStatus(Context c, int session, String instId) {
		int lastActiveQNum = 0;

		for (int qcode : this.qCodesForCurSession.size() > 0 ? this.qCodesForCurSession : this.qCodes) 
			this.questions.get(qcode).reset();
		this.numQuestionsAnswered = 0;
		this.numQuestionsCorrect = 0;
		
		ExamProgressDB edb = ExamProgressDB.getDB(c);
		ArrayList<ExamProgressDBRow> rows = edb.getExamProgDBRows(getUTID(), session, instId);
		
		// LastActiveQuestion from rowsList
		long lastActiveTime = 0L;
		for (ExamProgressDBRow r : rows) {
			if (r.ans_list == null || r.ans_list.length() == 0) continue; // we want to ignore rows for unanswered questions
			int qcode = r.question_code;
			boolean iscorrect = r.correct.equals("true") ? true : false;
			
			Question q = this.questions.get(qcode);
			q.setAnswered();
			q.setCorrect(iscorrect);
			this.numQuestionsAnswered++;
			if (iscorrect) this.numQuestionsCorrect++;
			
			long qTimeStamp = 0L;
			try {
				qTimeStamp = Long.parseLong(r.time_stamp);
			} catch (NumberFormatException nfe) {
				Log.e("UB_EXAM", "updateQuestionStatus(): row time stamp could not be parsed: "+r.time_stamp);
				Log.e("UB_EXAM",nfe.getStackTrace().toString());
			}
			// An unparsable time stamp counts as 0 and never wins. If the newest answer is the
			// last question, 0 is returned so the exam restarts at the top.
			if (qTimeStamp > lastActiveTime) {
				lastActiveQNum = q.qOrder;
				if (lastActiveQNum == getNumQuestions()) lastActiveQNum = 0;
				lastActiveTime = qTimeStamp;
			}
		}
		
		return lastActiveQNum; // order (1-based) of the last answered question; 0 if none or if it was the last one
	}
	
	public void setQuestionsForCurSession(Context c, int session, String instId, int maxQuestions) {
		this.qCodesForCurSession.clear();
		ExamProgressDB edb=ExamProgressDB.getDB(c);
		ArrayList<Integer>qcodes= edb.getExamQCodesFromQuestionListTable(getUTID(), session, instId);
		
		// A stored question list for this session wins, so resuming keeps the same random
		// selection.
		if(qcodes.size() == 0) {
			if (this.randomize || maxQuestions > 0) {
				// create LinkedList of qCodes
				LinkedList<Integer> llistQCodes = new LinkedList<Integer>(this.qCodes); 
				
				// add the qCodes to qCodesForCurSession at random
				// continuing up to maxQuestions -OR- until there are no more
				int maxQ = this.qCodes.size();
				// Example: 40 questions with maxQuestions 10 picks 10 distinct codes; maxQuestions
				// 0 or less keeps all 40, shuffled if randomize is set.
				if (maxQuestions >  0) maxQ = Math.min(maxQuestions, maxQ);
				for (int i = 0; i < maxQ; i++) {
					// pick a random one from list
					int rindex = (int) (Math.random()*llistQCodes.size()); 
					this.qCodesForCurSession.add(llistQCodes.remove(rindex));
				}
				// Only a shuffled or capped list is saved; the plain order is rebuilt each time.
				edb.setQuestionList(getUTID(), session, instId, this.qCodesForCurSession);
			}
			else {
				this.qCodesForCurSession.addAll(this.qCodes);
			}
		}
		else {
			this.qCodesForCurSession.addAll(qcodes);
		}
		// create Question.qOrder values for this session of questions
		int order = 1;
		// qOrder is 1-based and follows the session order; updateQuestionStatus relies on it.
		for (int qcode : this.qCodesForCurSession) this.questions.get(qcode).qOrder = order++;
	}
	// can be used to re-create an ordering of question to review
	public void setCurSessionQuestionsFromArray(ArrayList<Integer> qcodes) {
		this.qCodesForCurSession.clear();
		this.qCodesForCurSession.addAll(qcodes);
	}
	
	public float getPercentComplete() { 
		int nq = getNumQuestions();
		if (nq == 0) return 0f; // short-circuit to avoid division by zero
		return 100f * this.numQuestionsAnswered / nq;
	}
	public int getNumCorrect() { return this.numQuestionsCorrect; }
	public float getPercentCorrect() { 
		int nq = getNumQuestions();
		if (nq == 0) return 0f; // short-circuit to avoid division by zero
		return 100f * this.numQuestionsCorrect / nq; 
	}
		
	/**
	 * Example: 100 gives "100", 66.666 gives "66.67", using the default locale's decimal mark.
	 */
	public static String formatFloat(float f) {
		if (f == 100f) 
			return "100";
		else
			return String.format("%.2f", f); 
	}
	
	public static final Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
		public Exam createFromParcel(Parcel p) { return new Exam(p); }
		public Exam[] newArray(int size) { return new Exam[size]; }
	};
	
	@Override public int describeContents() { return 0; }
	/**
	 * Field order must match the Parcel constructor exactly.
	 */
	@Override public void writeToParcel(Parcel p, int flags) {
		p.writeInt(this.id);
		p.writeString(this.title);
		p.writeString(this.description);
		p.writeInt(this.aboutCode);
		p.writeInt(this.version);
		p.writeInt(this.catCode);
	}
}
