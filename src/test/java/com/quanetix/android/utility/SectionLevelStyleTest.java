package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SectionLevelStyleTest {

	/** The sections list parses every level's default colours; a level past the last falls back to level 0. */
	@Test
	public void defaultColoursParseForEveryLevelAndFallBackToLevelZero() {
		for (int level = 0; level <= SectionLevelStyle.MAX_NUM_LEVELS; level++) {
			Color.parseColor(SectionLevelStyle.getDefaultBackgroundColor(level));
			Color.parseColor(SectionLevelStyle.getDefaultFontColor(level));
			Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(level));
		}
		assertEquals(SectionLevelStyle.getDefaultBackgroundColor(0),
				SectionLevelStyle.getDefaultBackgroundColor(SectionLevelStyle.MAX_NUM_LEVELS));
		assertEquals(Color.YELLOW, Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(0)));
	}
}
