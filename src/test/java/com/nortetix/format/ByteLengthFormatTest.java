/*
 * Checks byte counts shown as human-readable sizes and seconds shown as hours, minutes and
 * seconds, including a tiny value and NaN.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteLengthFormatTest {
    @Test
    void byteCountsAndDurations() {
        ByteLengthFormat bytes = new ByteLengthFormat();
        assertEquals("512 bytes", bytes.format(512));
        // 1468006 / 1048576 is about 1.40, while 1468006 / 1000000 would be about 1.47, so
        // megabytes here are 1024-based with one decimal.
        assertEquals("1.4 MB", bytes.format(1468006));
        SecondsDurationFormatter seconds = new SecondsDurationFormatter(true);
        // 3665.2 s is 3600 + 60 + 5 with the 0.2 left off.
        assertEquals("1h 1m 5s", seconds.format(3665.2));
        assertEquals("0s", seconds.format(0.2));
        assertEquals("unknown", seconds.format(Double.NaN));
    }
}
