/*
 * Plain holder with public fields. Both percentages are stored exactly as given, with no range
 * check.
 */
package com.quanetix.android.exams;

/**
 * How far an exam has come in study mode and in test mode: the percentage of its questions
 * answered in each.
 */
public class ExamProg {
	public float studyPercent, testPercent;

	public ExamProg(float studyPercent, float testPercent) {
		this.studyPercent = studyPercent;
		this.testPercent = testPercent;
	}
}
