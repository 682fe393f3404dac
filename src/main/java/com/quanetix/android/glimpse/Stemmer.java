/*
 * Reduces an English word to a stem by removing suffixes in fixed stages: plurals and -ed/-ing,
 * then a final y, then two tables of suffix rewrites, then a list of suffixes to drop, then a
 * final e or ll. The constructor runs every stage once, and toString returns the stored result.
 * All stages share the same helpers: isConsonant classifies a letter by the letter before it, and
 * measure counts vowel-consonant runs in a prefix. The stages use that count to decide whether a
 * suffix may go.
 */
package com.quanetix.android.glimpse;

import java.util.Locale;

/**
 * English suffix stripping after M. F. Porter's algorithm (1980): the word given to the
 * constructor is reduced to its stem, which toString() returns. The text is lower-cased first.
 * Glimpse retries an index look-up with the stem when the word itself is not found.
 */
public class Stemmer {

	private final String stem;

	public Stemmer(String word) {
		// Locale.US makes lower-casing the same on every device; under a Turkish locale, for
		// example, "I" would lower-case to a dotless i, which the vowel tests would not recognise.
		// A null word becomes the empty string.
		stem = stem(word == null ? "" : word.toLowerCase(Locale.US));
	}

	@Override
	public String toString() {
		return stem;
	}

	private static final String[][] STEP2 = {
		{"ational", "ate"}, {"tional", "tion"}, {"enci", "ence"}, {"anci", "ance"}, {"izer", "ize"},
		{"bli", "ble"}, {"alli", "al"}, {"entli", "ent"}, {"eli", "e"}, {"ousli", "ous"},
		{"ization", "ize"}, {"ation", "ate"}, {"ator", "ate"}, {"alism", "al"}, {"iveness", "ive"},
		{"fulness", "ful"}, {"ousness", "ous"}, {"aliti", "al"}, {"iviti", "ive"}, {"biliti", "ble"},
		{"logi", "log"}
	};

	private static final String[][] STEP3 = {
		{"icate", "ic"}, {"ative", ""}, {"alize", "al"}, {"iciti", "ic"}, {"ical", "ic"},
		{"ful", ""}, {"ness", ""}
	};

	// longer suffixes come before the shorter ones they end with (ement, ment, ent)
	private static final String[] STEP4 = {
		"al", "ance", "ence", "er", "ic", "able", "ible", "ant", "ement", "ment", "ent", "ion",
		"ou", "ism", "ate", "iti", "ous", "ive", "ize"
	};

	private static String stem(String w) {
		// Words of one or two letters, and the empty string from a null word, are returned
		// unchanged.
		if (w.length() <= 2)
			return w;
		w = step1ab(w);
		// step 1c: y after a vowel-bearing stem becomes i
		if (w.endsWith("y") && hasVowel(w, w.length() - 1))
			w = w.substring(0, w.length() - 1) + "i";
		// Steps 2 and 3 rewrite long suffixes into shorter ones that step 4 knows. For example,
		// "relational" leaves the stem "rel", which has m = 1, so the -ational suffix becomes -ate
		// and the word becomes "relate".
		w = replaceSuffix(w, STEP2);
		w = replaceSuffix(w, STEP3);
		w = step4(w);
		return step5(w);
	}

	/** A consonant is a letter other than a, e, i, o, u, and other than y after a consonant. */
	private static boolean isConsonant(String w, int i) {
		switch (w.charAt(i)) {
			case 'a': case 'e': case 'i': case 'o': case 'u':
				return false;
			case 'y':
				// A y counts as a consonant at the start of a word or after a vowel, as in "toy",
				// and as a vowel after a consonant, as in "sky". The recursion looks back only
				// through a run of y's. Any other character, digits included, counts as a
				// consonant.
				return i == 0 || !isConsonant(w, i - 1);
			default:
				return true;
		}
	}

	/** m, the number of vowel-consonant sequences in w[0, len): [C](VC)^m[V]. */
	private static int measure(String w, int len) {
		int m = 0;
		int i = 0;
		// Leading consonants form the optional [C] and add nothing. For "trouble", t and r are
		// skipped; then ou followed by bl counts m = 1, and the final e ends the loop.
		while (i < len && isConsonant(w, i))
			i++;
		while (i < len) {
			while (i < len && !isConsonant(w, i))
				i++;
			// A vowel run that reaches len is the optional trailing [V], so it is not counted.
			if (i >= len)
				break;
			m++;
			while (i < len && isConsonant(w, i))
				i++;
		}
		return m;
	}

	private static boolean hasVowel(String w, int len) {
		for (int i = 0; i < len; i++)
			if (!isConsonant(w, i))
				return true;
		return false;
	}

	private static boolean endsWithDoubleConsonant(String w, int len) {
		return len >= 2 && w.charAt(len - 1) == w.charAt(len - 2) && isConsonant(w, len - 1);
	}

	/** w[0, len) ends consonant-vowel-consonant, the last not w, x or y (e.g. hop, not snow). */
	private static boolean endsCVC(String w, int len) {
		if (len < 3 || !isConsonant(w, len - 1) || isConsonant(w, len - 2) || !isConsonant(w, len - 3))
			return false;
		char c = w.charAt(len - 1);
		return c != 'w' && c != 'x' && c != 'y';
	}

	private static String step1ab(String w) {
		// step 1a: plurals
		if (w.endsWith("sses") || w.endsWith("ies"))
			w = w.substring(0, w.length() - 2);
		else if (w.endsWith("s") && !w.endsWith("ss"))
			w = w.substring(0, w.length() - 1);

		// step 1b: -eed, -ed, -ing
		int len = w.length();
		// "agreed" leaves "agr", which has m = 1, so it becomes "agree". "feed" leaves "f", which
		// has m = 0, so it stays "feed". Either way the method returns here, so the -ed rule below
		// never sees words ending in -eed.
		if (w.endsWith("eed"))
			return measure(w, len - 3) > 0 ? w.substring(0, len - 1) : w;
		String base;
		// The part before the suffix must contain a vowel, so "bled" and "sing" are left whole.
		if (w.endsWith("ed") && hasVowel(w, len - 2))
			base = w.substring(0, len - 2);
		else if (w.endsWith("ing") && hasVowel(w, len - 3))
			base = w.substring(0, len - 3);
		else
			return w;

		int n = base.length();
		if (base.endsWith("at") || base.endsWith("bl") || base.endsWith("iz"))
			return base + "e";
		// "hopping" becomes "hopp" and then "hop". "falling" keeps "fall", because l, s and z stay
		// doubled.
		if (endsWithDoubleConsonant(base, n)) {
			char c = base.charAt(n - 1);
			return (c == 'l' || c == 's' || c == 'z') ? base : base.substring(0, n - 1);
		}
		// "hoping" becomes "hop", which has m = 1 and ends consonant-vowel-consonant, so an e is
		// put back and the result is "hope".
		if (measure(base, n) == 1 && endsCVC(base, n))
			return base + "e";
		return base;
	}

	/** Steps 2 and 3: the first suffix found is replaced when the stem before it has m > 0. */
	private static String replaceSuffix(String w, String[][] rules) {
		for (String[] rule : rules) {
			if (w.endsWith(rule[0])) {
				int len = w.length() - rule[0].length();
				// When the measure test fails, the search still ends here. "rational" matches
				// "ational" with the stem "r" (m = 0), so it is left as it is and is not retried
				// against "tional".
				return measure(w, len) > 0 ? w.substring(0, len) + rule[1] : w;
			}
		}
		return w;
	}

	/** Step 4: the first suffix found is dropped when the stem before it has m > 1. */
	private static String step4(String w) {
		for (String suffix : STEP4) {
			if (w.endsWith(suffix)) {
				int len = w.length() - suffix.length();
				if (measure(w, len) <= 1)
					return w;
				// "adoption" leaves "adopt", which has m = 2 and a t before -ion, so the result is
				// "adopt".
				if (suffix.equals("ion") && (len == 0 || (w.charAt(len - 1) != 's' && w.charAt(len - 1) != 't')))
					return w;
				return w.substring(0, len);
			}
		}
		return w;
	}

	/** Step 5: a final e goes when m > 1 (or m == 1 not after cvc), and a final ll becomes l when m > 1. */
	private static String step5(String w) {
		int len = w.length();
		if (w.endsWith("e")) {
			int m = measure(w, len - 1);
			// "rate" keeps its e because "rat" has m = 1 and ends consonant-vowel-consonant.
			// "cease" loses its e, because in "ceas" the letter before the a is a vowel.
			if (m > 1 || (m == 1 && !endsCVC(w, len - 1)))
				w = w.substring(0, len - 1);
		}
		len = w.length();
		// The measure here is taken over the whole word, ll included: "controll" has m = 2, so it
		// becomes "control".
		if (w.endsWith("ll") && measure(w, len) > 1)
			w = w.substring(0, len - 1);
		return w;
	}
}
