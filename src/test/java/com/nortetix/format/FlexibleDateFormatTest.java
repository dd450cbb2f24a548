/*
 * Checks that a date format trying several patterns parses month/day/year text, a two-digit year
 * with a time, and year-first text with seconds, formats back with the month/day/year pattern, and
 * throws ParseException when no pattern matches.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class FlexibleDateFormatTest {
    @Test
    void parsesAnyOfItsFormatsAndFormatsWithOne() throws Exception {
        FlexibleDateFormat format = new FlexibleDateFormat();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2020-01-02 00:00", iso.format(format.parse("1/2/2020")));
        // the parser that took the last text must not take only the front of this one
        assertEquals("2020-01-02 13:00", iso.format(format.parse("1/2/20 13:00:00")));
        assertEquals("2021-03-04 05:06", iso.format(format.parse("2021-03-04 05:06:07")));
        // Formatting keeps only the date: the 13:00 in the input is absent from the output.
        assertEquals("1/2/2020", format.format(iso.parse("2020-01-02 13:00")));
        assertThrows(ParseException.class, () -> format.parse("no date"));
    }
}
