/*
 * Checks that instants format as ISO-8601 UTC text with milliseconds and a Z suffix, and that
 * parsing accepts text with or without the fraction.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class UTCTimestampFormatTest {
    @Test
    void formatsAndParsesUtcWithOrWithoutMilliseconds() {
        UTCTimestampFormat format = new UTCTimestampFormat();
        assertEquals("2020-01-02T03:04:05.678Z", format.format(new Date(1577934245678L)));
        assertEquals(1577934245678L, format.parse("2020-01-02T03:04:05.678Z").getTime());
        // Without a fraction the result is 678 ms lower, the start of the same second.
        assertEquals(1577934245000L, format.parse("2020-01-02T03:04:05Z").getTime());
        // The cast picks the String overload; null input gives null.
        assertNull(format.parse((String) null));
    }
}
