/*
 * Checks conversions between FileMaker date, time and timestamp numbers and Java dates, times and
 * epoch milliseconds. The cases include a time zone's daylight offset and month-first date text
 * with an optional time.
 */
package com.nortetix.fm;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Time;
import java.time.*;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class FMDateUtilsTest {
    @Test
    void convertsFileMakerDatesTimesAndTimestamps() throws Exception {
        // Day number 719163 is the Unix epoch day.
        assertEquals(0, FMDateUtils.fmDateNumberToSqlDate(719163).getTime());
        assertEquals(738000, FMDateUtils.sqlDateToFMDate(FMDateUtils.fmDateNumberToSqlDate(738000)));

        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // A FileMaker timestamp counts local wall-clock seconds offset by 62135596800, which the
        // last check shows is the timestamp of the epoch. Noon in New York in July is at UTC-4, so
        // it is 16:00 UTC.
        long fmNoonInJuly = 62135596800L + LocalDateTime.of(2020, 7, 1, 12, 0).toEpochSecond(ZoneOffset.UTC);
        long millis = Instant.parse("2020-07-01T16:00:00Z").toEpochMilli();
        assertEquals(millis, FMDateUtils.fmTimestampNumberToMilliseconds(fmNoonInJuly, newYork, null));
        assertEquals(fmNoonInJuly, FMDateUtils.millisecondsToFMTimestamp(millis, newYork));
        assertEquals(millis, FMDateUtils.fmTimestampNumberToMilliseconds(FMDateUtils.millisecondsToFMTimestamp(millis)));
        assertEquals(0, FMDateUtils.fmTimestampMillisecondsToMilliseconds(62135596800000L));

        // 3600.5 seconds is 01:00:00.5, and the half second survives the round trip.
        Time time = FMDateUtils.fmTimeNumberToSqlTime(3600.5);
        assertEquals(3600.5, FMDateUtils.sqlTimeToFMTime(time));

        // The text is parsed in the default zone; without a time, the calendar is set to midnight.
        GregorianCalendar withTime = FMDateUtils.getGregorianCalendarForFMDate("12/25/2020 13:45");
        assertEquals(LocalDateTime.of(2020, 12, 25, 13, 45), LocalDateTime.ofInstant(withTime.toInstant(), ZoneId.systemDefault()));
        GregorianCalendar dateOnly = FMDateUtils.getGregorianCalendarForFMDate("12/25/2020");
        assertEquals(LocalDateTime.of(2020, 12, 25, 0, 0), LocalDateTime.ofInstant(dateOnly.toInstant(), ZoneId.systemDefault()));
    }
}
