/*
 * Plain record filled by ExamProgressDB.getExamProgDBRows, one per answers row; all its fields are
 * public and unvalidated.
 */
package com.quanetix.android.exams;

/**
 * One answer of an exam session: the choices made (empty when the question was left
 * unanswered), "true" or "false" for correct, and when it was given, in ms, as a string.
 */
public class ExamProgressDBRow {
	public int question_code;
	public String ans_list;
	public String correct;
	public String time_stamp;
}
