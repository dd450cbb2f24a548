/*
 * Checks that BusinessCalendar skips weekends. Adding DAY_OF_WEEK steps over working days only,
 * while a DAY_OF_MONTH step that lands on a weekend moves on in the direction of the step. clone
 * must give a BusinessCalendar that compares by date.
 */
package com.nortetix.misc.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class BusinessCalendarTest {
    @Test
    void stepsOverWeekends() {
        BusinessCalendar day = new BusinessCalendar();
        // clear drops the current time, so the dates compare on the day alone.
        day.clear();
        day.set(2024, Calendar.MAY, 31); // a Friday
        // One working day after Friday is Monday, and two working days back from that Monday is
        // Thursday.
        day.add(Calendar.DAY_OF_WEEK, 1);
        assertEquals(3, day.get(Calendar.DAY_OF_MONTH)); // Monday, June 3
        day.add(Calendar.DAY_OF_WEEK, -2);
        assertEquals(30, day.get(Calendar.DAY_OF_MONTH)); // Thursday, May 30
        day.add(Calendar.DAY_OF_MONTH, 2); // Saturday, moved on to Monday
        assertEquals(3, day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, -1); // Sunday, moved back to Friday
        assertEquals(31, day.get(Calendar.DAY_OF_MONTH));
        // The clone is cast back, so clone must keep the subclass. One working day after Friday
        // gives the later Monday.
        BusinessCalendar later = (BusinessCalendar) day.clone();
        later.add(Calendar.DAY_OF_WEEK, 1);
        assertTrue(day.compareTo(later) < 0);
    }
}
