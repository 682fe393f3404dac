/*
 * Supplies the colors for up to four section heading levels. An instance holds one background and
 * one font color, both starting at the level 0 defaults, and the level setters replace them with
 * another level's defaults. Static lookups return the default background, font or highlight color
 * for a level, falling back to level 0 for any level outside 0 to 3. Regex patterns for reading
 * such colors out of CSS rules are also kept per level.
 */
package com.quanetix.android.utility;

/**
 * This class is used to hold the styles of section levels. A section level equates to the heading style of the section's heading.
 * e.g. h2.h maps to level 0, h2.h2 maps to level 1, etc.
 */
public class SectionLevelStyle {

    /**
     * These initializers can use constants declared further down because static compile-time
     * constants are set before any instance exists.
     */
    private String backgroundColor = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
    private String fontColor = LEVEL_0_DEFAULT_FONT_COLOR;

    private static final String LEVEL_0_DEFAULT_BACKGROUND_COLOR    = "#62798f";
    private static final String LEVEL_0_DEFAULT_FONT_COLOR          = "#FFFFFF";
    private static final String LEVEL_0_DEFAULT_HIGHLIGHT_COLOR     = "#FFFFFF00"; //yellow

    private static final String LEVEL_1_DEFAULT_BACKGROUND_COLOR    = "#eff1f4";
    private static final String LEVEL_1_DEFAULT_FONT_COLOR          = "#314d74";
    private static final String LEVEL_1_DEFAULT_HIGHLIGHT_COLOR     = "#0000FF"; //blue

    private static final String LEVEL_2_DEFAULT_BACKGROUND_COLOR    = "#FFFFFF";
    private static final String LEVEL_2_DEFAULT_FONT_COLOR          = "#62798f";
    private static final String LEVEL_2_DEFAULT_HIGHLIGHT_COLOR     = "#0000FF";

    private static final String LEVEL_3_DEFAULT_BACKGROUND_COLOR    = "#FFFFFF";
    private static final String LEVEL_3_DEFAULT_FONT_COLOR          = "#314d74";
    private static final String LEVEL_3_DEFAULT_HIGHLIGHT_COLOR     = "#0000FF";

    /**
     * Counts levels 0 to 3, the only levels the lookups below tell apart.
     */
    public static final int MAX_NUM_LEVELS = 4;

    public SectionLevelStyle() {}


    // GETTERS

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    /**
     * Group 1 captures the value after "background-color:" up to the next whitespace or semicolon
     * within the rule's braces. Because the selector must be followed by optional spaces and "{",
     * the text "h2.h2 { background-color: #eff1f4; }" matches the level 1 pattern and not this
     * one.
     */
    private final String LEVEL_0_BACKGROUND_PATTERN = "h2.h\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
    /**
     * The character just before "color" must not be any of the letters in "background" or "-",
     * which is how the "color" at the end of "background-color" is kept from matching.
     */
    private final String LEVEL_0_FONT_PATTERN = "h2.h\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";

    private final String LEVEL_1_BACKGROUND_PATTERN = "h2.h2\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
    private final String LEVEL_1_FONT_PATTERN = "h2.h2\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";

    private final String LEVEL_2_BACKGROUND_PATTERN = "h2.h3\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
    private final String LEVEL_2_FONT_PATTERN = "h2.h3\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";

    private final String LEVEL_3_BACKGROUND_PATTERN = "h2.h4\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
    private final String LEVEL_3_FONT_PATTERN = "h2.h4\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";

    public void setFontColorForLevel(int level) {
        // Levels outside 0 to 3 fall back to the level 0 font color through getDefaultFontColor.
        fontColor = getDefaultFontColor(level);
    }

    public void setBackgroundColorForLevel(int level) {
        backgroundColor = getDefaultBackgroundColor(level);
    }

    /**
     * Checks whether the color string is a hex string
     */
    public static boolean isHex(final String color) {
        // Requires "#" and then 6 to 8 hex digits across the whole string, so "#62798f" and
        // "#FFFFFF00" pass and "#FFF" fails.
        return color.matches("#[0-9a-fA-F]{6,8}");
    }

    /**
     * Returns a string of this default background color for the given level
     */
    public static String getDefaultBackgroundColor(int level) {
        switch (level) {
            case 0:
                return LEVEL_0_DEFAULT_BACKGROUND_COLOR;

            case 1:
                return LEVEL_1_DEFAULT_BACKGROUND_COLOR;

            case 2:
                return LEVEL_2_DEFAULT_BACKGROUND_COLOR;

            case 3:
                return LEVEL_3_DEFAULT_BACKGROUND_COLOR;
        }
        // Any level outside 0 to 3, negative ones included, falls back to level 0.
        return LEVEL_0_DEFAULT_BACKGROUND_COLOR;
    }

    /**
     * Returns a string of the default font color for the given level
     */
    public static String getDefaultFontColor(int level) {
        switch (level) {
            case 0:
                return LEVEL_0_DEFAULT_FONT_COLOR;

            case 1:
                return LEVEL_1_DEFAULT_FONT_COLOR;

            case 2:
                return LEVEL_2_DEFAULT_FONT_COLOR;

            case 3:
                return LEVEL_3_DEFAULT_FONT_COLOR;
        }
        return LEVEL_0_DEFAULT_FONT_COLOR;
    }

    public static String getDefaultHighlightColor(int level) {
        switch (level) {
            case 0:
                return LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;

            case 1:
                return LEVEL_1_DEFAULT_HIGHLIGHT_COLOR;

            case 2:
                return LEVEL_2_DEFAULT_HIGHLIGHT_COLOR;

            case 3:
                return LEVEL_3_DEFAULT_HIGHLIGHT_COLOR;
        }
        return LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;
    }
}
