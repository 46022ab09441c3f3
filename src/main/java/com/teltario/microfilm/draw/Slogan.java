package com.teltario.microfilm.draw;

/**
 * Mask codes of a slogan's transitions, as SloganLoader draws an animated (type 5) slogan: 1 the
 * text, 2 the date, 3 the line, 4 the text and the date, 5 the text and the line, 6 the date and
 * the line, 7 the finished slogan as a whole.
 */
public class Slogan {
    public static final int SLOGAN_TEXT = 1;
    public static final int SLOGAN_TEXT_A = 4;
}
