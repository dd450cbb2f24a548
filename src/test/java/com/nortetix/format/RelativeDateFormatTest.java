/*
 * Checks phrases for instants relative to the current clock: hours or days ago and ahead,
 * yesterday, months in words for a LocalDate, rejection of a String, and reading a LocalDateTime
 * in the default time zone.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class RelativeDateFormatTest {
    @Test
    void datesRelativeToNow() {
        RelativeDateFormat format = new RelativeDateFormat();
        long now = System.currentTimeMillis();
        // The extra minute keeps the gap above three whole hours despite the time that passes
        // between reading the clock and formatting.
        assertEquals("3 hours ago", format.format(new Date(now - 3 * 3600_000L - 60_000)));
        assertEquals("5 days from now", format.format(new Date(now + 5 * 86400_000L + 60_000)));
        // A gap of 36 hours is reported as yesterday, not as a count of hours or days.
        assertEquals("yesterday", format.format(new Date(now - 36 * 3600_000L)));
        // A LocalDate 100 days back comes out with the month count spelled as a word.
        assertEquals("three months ago", format.format(LocalDate.now().minusDays(100)));
        assertThrows(IllegalArgumentException.class, () -> format.format("today"));
    }

    @Test
    void localDateTimeIsReadInTheSystemTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        // With a non-UTC default zone, reading the LocalDateTime in another zone would shift the
        // hour count away from two.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("2 hours ago", new RelativeDateFormat().format(LocalDateTime.now().minusHours(2).minusMinutes(1)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
