/*
 * Builds the HTML page for one exam question from a database row, and supplies the Guess script
 * that checks the answer inside the page. The constructor reads the tq columns by name from a
 * positioned Cursor. getHtml writes the choices as inputs whose values are the letters A, B, C,
 * and so on. It puts the answer letters in the form's data-answer attribute, where the script
 * compares them with what is checked. Callers set the isAnswered and isCorrect flags, and reset
 * clears them.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.database.Cursor;

import com.quanetix.android.category.ContentCategory;

/**
 * One question of an exam, a row of the category's tq table: its code, its place in the exam, the
 * question (HTML), the choices (HTML, separated by '|', lettered A, B, C, ...), the answer (the
 * letters of the right choices joined by ',', several for a question with more than one right
 * choice, empty for a survey question) and an explanation shown with the answers.
 *
 * Its page defines the JavaScript object Guess that the exam pager calls:
 * verify(show) and reselect(choices, show) return {choice, correct, message}, the choices made
 * (letters joined by ','), "true" or "false", and a word for the user; with show true the right
 * and wrong choices are marked, as showCorrectAnswers(choices) does.
 */
public class Question {
	/**
	 * These names are used through name() and must match the tq columns. A missing column makes
	 * getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	public enum TQDBCol { test_id, q_order, code, question, choices, answer, explanation }

	public int code, qOrder;
	private String question, choices, answer, explanation;
	private boolean isAnswered = false, isCorrect = false;

	/**
	 * The script compares joined strings exactly. Checked inputs are read in page order, so
	 * ticking C then A still yields "A,C", and the stored answer must list its letters in that
	 * same order. An empty answer counts as correct whatever is chosen. Lists are wrapped in
	 * commas so that indexOf finds a letter only as a whole entry.
	 */
	private static final String GUESS_JS = "var Guess = {\n"
			+ " answer: function() { return document.getElementById('guess').getAttribute('data-answer'); },\n"
			+ " inputs: function() { return document.getElementById('guess').getElementsByTagName('input'); },\n"
			+ " chosen: function() {\n"
			+ "  var s = [], ins = Guess.inputs();\n"
			+ "  for (var i = 0; i < ins.length; i++) if (ins[i].checked) s.push(ins[i].value);\n"
			+ "  return s.join(',');\n"
			+ " },\n"
			+ " verify: function(show) {\n"
			+ "  var choice = Guess.chosen(), answer = Guess.answer();\n"
			+ "  var correct = answer == '' || choice == answer;\n"
			+ "  if (show && choice != '') Guess.showCorrectAnswers(choice);\n"
			+ "  return { choice: choice, correct: correct ? 'true' : 'false',\n"
			+ "   message: choice == '' ? 'Not answered' : answer == '' ? 'Answered' : correct ? 'Correct' : 'Incorrect' };\n"
			+ " },\n"
			+ " reselect: function(choices, show) {\n"
			+ "  var ins = Guess.inputs(), c = ',' + choices + ',';\n"
			+ "  for (var i = 0; i < ins.length; i++) ins[i].checked = c.indexOf(',' + ins[i].value + ',') != -1;\n"
			+ "  return Guess.verify(show);\n"
			+ " },\n"
			+ " showCorrectAnswers: function(choices) {\n"
			+ "  var answer = ',' + Guess.answer() + ',', c = ',' + choices + ',', ins = Guess.inputs();\n"
			+ "  if (answer == ',,') return;\n"
			+ "  for (var i = 0; i < ins.length; i++) {\n"
			+ "   var v = ',' + ins[i].value + ',';\n"
			+ "   ins[i].parentNode.className = 'choice' + (answer.indexOf(v) != -1 ? ' correct' : c.indexOf(v) != -1 ? ' incorrect' : '');\n"
			+ "  }\n"
			+ "  document.getElementById('explanation').style.display = 'block';\n"
			+ " }\n"
			+ "};\n";

	/**
	 * #explanation starts hidden, and showCorrectAnswers sets it to block, so the explanation
	 * appears only after the answers are marked.
	 */
	private static final String STYLE = "body { font-family: sans-serif; margin: 12px; color: #222; }\n"
			+ ".choice { display: block; padding: 10px; margin: 6px 0; border: 1px solid #BBB; border-radius: 6px; }\n"
			+ ".correct { background: #C8E6C9; border-color: #2E7D32; }\n"
			+ ".incorrect { background: #FFCDD2; border-color: #C62828; }\n"
			+ ".selected { background: #BBDEFB; border-color: #1565C0; }\n"
			+ "#explanation { display: none; margin-top: 12px; padding: 8px; background: #EEF1F4; }\n"
			+ ".questions-box a { display: inline-block; width: 40px; line-height: 40px; margin: 4px; text-align: center;"
			+ " border: 1px solid #888; border-radius: 20px; color: #222; text-decoration: none; }\n"
			+ "a.round-button { display: inline-block; padding: 8px 14px; margin: 4px; border-radius: 18px;"
			+ " background: #1565C0; color: #FFF; text-decoration: none; }\n"
			+ "a.round-button.green { background: #2E7D32; }\n";

	/**
	 * Reads the row at the cursor's current position, so the caller must have moved the cursor
	 * onto a row first.
	 */
	public Question(Cursor c, ContentCategory cat) {
		this.code = c.getInt(c.getColumnIndexOrThrow(TQDBCol.code.name()));
		this.qOrder = c.getInt(c.getColumnIndexOrThrow(TQDBCol.q_order.name()));
		this.question = c.getString(c.getColumnIndexOrThrow(TQDBCol.question.name()));
		this.choices = c.getString(c.getColumnIndexOrThrow(TQDBCol.choices.name()));
		this.answer = c.getString(c.getColumnIndexOrThrow(TQDBCol.answer.name()));
		this.explanation = c.getString(c.getColumnIndexOrThrow(TQDBCol.explanation.name()));
	}

	public void reset() {
		this.isAnswered = false;
		this.isCorrect = false;
	}

	public void setAnswered() { this.isAnswered = true; }
	public void setCorrect(boolean correct) { this.isCorrect = correct; }
	public boolean getIsAnswered() { return this.isAnswered; }
	public boolean getIsCorrect() { return this.isCorrect; }

	/**
	 * The page head: the style of the question and summary pages, and the Guess script.
	 */
	public String getHead(Context context, String mode) {
		return "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\n" + STYLE
				+ "</style>\n<script>\n" + GUESS_JS + "</script></head>\n";
	}

	/**
	 * The question's page, headed with its number (1-based): radio buttons for one right choice,
	 * check boxes for several.
	 */
	public String getHtml(Context context, int number, String mode) {
		// A null answer is treated as empty, which means a survey question. Having no comma, it
		// gets radio buttons.
		String ans = this.answer == null ? "" : this.answer;
		// A comma means several right choices. For example, "A,C" gives check boxes and "B" gives
		// radio buttons.
		String type = ans.contains(",") ? "checkbox" : "radio";
		StringBuilder sb = new StringBuilder("<html>").append(getHead(context, mode)).append("<body>\n");
		sb.append("<p><strong>Question ").append(number).append("</strong></p>\n");
		sb.append("<div class=\"question\">").append(this.question).append("</div>\n");
		// The answer goes into the attribute as written, so it has to hold only letters and commas
		// for the attribute to stay well formed.
		sb.append("<form id=\"guess\" data-answer=\"").append(ans).append("\">\n");
		// split takes a regular expression, so the bar is escaped. For example, "red|green|blue"
		// gives choices A, B and C. Trailing empty entries are dropped, so "red|green|" gives only
		// two choices.
		String[] cs = this.choices == null ? new String[0] : this.choices.split("\\|");
		for (int i = 0; i < cs.length; i++) {
			// The letter follows the index: 0 is A and 1 is B, matching the letters stored in the
			// answer.
			char letter = (char) ('A' + i);
			// All inputs share the name "choice", so radio buttons exclude one another. Choice
			// HTML is inserted as-is.
			sb.append("<label class=\"choice\"><input type=\"").append(type).append("\" name=\"choice\" value=\"")
					.append(letter).append("\"> ").append(letter).append(". ").append(cs[i]).append("</label>\n");
		}
		// The explanation is always written, even when empty; CSS keeps it hidden until
		// showCorrectAnswers runs.
		sb.append("</form>\n<div id=\"explanation\">")
				.append(this.explanation == null ? "" : this.explanation).append("</div>\n</body></html>");
		return sb.toString();
	}
}
