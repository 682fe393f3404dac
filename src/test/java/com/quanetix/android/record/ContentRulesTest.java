/*
 * Checks, without the UI, how record addresses are parsed and built, how a page's headings become
 * a section tree, and what stems the glimpse stemmer gives.
 */
package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;

import com.quanetix.android.glimpse.Stemmer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the topic screens rest on: record addresses, a page's sections, glimpse stems. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

	/**
	 * Parses an address and joins its code, toc and section with dashes, so each rule reads as one
	 * expected string; an address that is not a record gives 0-0-0.
	 */
	private static String url(String s) {
		RecordUrl u = new RecordUrl(s);
		return u.getCode() + "-" + u.getToc() + "-" + u.getSection();
	}

	@Test
	public void recordAddresses() {
		assertEquals("1001-0-0", url("1001")); // a bare code, as search and notes keep it
		assertEquals("1001-0-3", url("batman:1001-0-3"));
		// A #pageN hash overrides the section in the path, so 0#page2 yields section 2.
		assertEquals("1001-0-2", url("batman:1001-0-0#page2")); // a section link within the page
		// Any other hash is kept whole, mark included, as the section.
		assertEquals("1001-0-#dose", url("batman:1001#dose"));
		assertEquals("1001-0-0", url("ap:1001:2")); // a flashcard's link
		assertEquals("0-0-0", url("https://www.example.org/x")); // not a record
		assertEquals(url("batman:1001-0-3"), url(IndexRecord.getUrl(1001, "3")));
		assertEquals("batman:1001-0-0#dose", IndexRecord.getUrl(1001, "#dose"));
		// appendSectionHash adds #page0 when there is no hash and the index is 0, keeps a hash
		// already present, and with index -1 leaves the address as it is.
		assertEquals("batman:1001-0-0#page0", RecordUrl.appendSectionHash("batman:1001-0-0", null, 0));
		assertEquals("batman:1001-0-0#page1", RecordUrl.appendSectionHash("batman:1001-0-0#page1", null, 0));
		assertEquals("batman:1001-0-4", RecordUrl.appendSectionHash("batman:1001-0-4", "<a name=\"page3\">", -1));
	}

	@Test
	public void sectionsOfAPage() {
		// Heading classes h, h2 and h3 give levels 0, 1 and 2; the page number comes from the
		// anchor before each heading, and an inline background and text colour set bc and fc.
		IndexRecordSection root = IndexRecordSection.parse("<a name=\"page0\"></a><h2 class=\"h\">Overview</h2><p>x</p>"
				+ "<a name=\"page1\" id=\"page1\"></a><h2 class=\"h2\">Adults &amp; teens</h2>"
				+ "<a name=\"page2\"></a><h2 class=\"h3\">Low dose</h2>"
				+ "<a name=\"page3\"></a><h2 class=\"h\" style=\"background-color:#B71C1C;color:#FFFFFF\">Warnings</h2>");
		ArrayList<IndexRecordSection> all = root.flatten();
		StringBuilder sb = new StringBuilder();
		for (IndexRecordSection s : all)
			sb.append(s.level).append(' ').append(s.page).append(' ').append(s.title).append(' ').append(s.bc).append(' ').append(s.fc).append('\n');
		// flatten lists the tree depth first in page order, and the &amp; entity is decoded in the
		// title.
		assertEquals("0 0 Overview null null\n1 1 Adults & teens null null\n2 2 Low dose null null\n0 3 Warnings #B71C1C #FFFFFF\n", sb.toString());
		assertEquals(4, root.getNumSections());
	}

	@Test
	public void glimpseStems() {
		// Stems are lower-cased and lose endings such as -s, -ions, -ing and -ional, with a
		// doubled final consonant cut to one; a word with no such ending, like ibuprofen, is
		// unchanged.
		assertEquals("platelet", new Stemmer("Platelets").toString());
		assertEquals("interact", new Stemmer("interactions").toString());
		assertEquals("bleed", new Stemmer("bleeding").toString());
		assertEquals("poni", new Stemmer("ponies").toString());
		assertEquals("relat", new Stemmer("relational").toString());
		assertEquals("hop", new Stemmer("hopping").toString());
		assertEquals("ibuprofen", new Stemmer("ibuprofen").toString());
	}
}
