/*
 * Checks parsing of clock times written with am/pm, as four bare digits, or as an hour with am,
 * formatting back as HH:mm:ss, and the blank and unparsable cases.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;

class FlexibleTimeFormatTest {
    @Test
    void parsesTimesWrittenInManyWays() throws Exception {
        FlexibleTimeFormat format = new FlexibleTimeFormat();
        LocalTime halfPastThree = LocalTime.of(15, 30);
        assertEquals(halfPastThree, format.parseObject("3:30 pm"));
        assertEquals(halfPastThree, format.parseObject("1530"));
        assertEquals(LocalTime.of(9, 0), format.parseObject("9am"));
        assertEquals("15:30:00", format.format(halfPastThree));
        // Blank text yields null instead of an exception, while text no pattern matches throws.
        assertNull(format.parseLocalTime(" "));
        assertThrows(RuntimeException.class, () -> format.parseLocalTime("noon-ish"));
    }
}
