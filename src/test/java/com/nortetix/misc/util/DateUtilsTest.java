/*
 * Checks DateUtils.isTimeBetween. A range is given either as millis since midnight or as
 * LocalTime, and a start after the end wraps past midnight.
 */
package com.nortetix.misc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {
    private static final long HOUR = 3600_000L;

    @Test
    void timeOfDayWithinRangesAlsoOverMidnight() {
        Date tenPastNineUtc = new Date(1717405800000L); // 2024-06-03 09:10 UTC
        // The millis overload is expected to read the time of day in UTC, giving 09:10 whatever
        // the default zone is.
        assertTrue(DateUtils.isTimeBetween(9 * HOUR, 17 * HOUR, tenPastNineUtc));
        assertFalse(DateUtils.isTimeBetween(10 * HOUR, 17 * HOUR, tenPastNineUtc));
        // The range from 22:00 to 10:00 wraps past midnight, so 09:10 lies inside it.
        assertTrue(DateUtils.isTimeBetween(22 * HOUR, 10 * HOUR, tenPastNineUtc));

        // The LocalTime overloads read the time in the default zone, so the date is built in that
        // zone, and 23:30 lies in the wrapped range 22:00 to 06:00.
        Date local = Date.from(LocalDateTime.of(2024, 6, 3, 23, 30).atZone(ZoneId.systemDefault()).toInstant());
        assertTrue(DateUtils.isTimeBetween(LocalTime.of(22, 0), LocalTime.of(6, 0), local));
        assertFalse(DateUtils.isTimeBetween(LocalTime.of(8, 0), LocalTime.of(18, 0), local));
    }
}
