/*
 * Checks how KilobyteFormat renders byte counts as kilobytes, including zero and values under 0.1
 * KB.
 */
package com.nortetix.misc.format;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KilobyteFormatTest {
    @Test
    void bytesInKilobytesAlsoAboveTwoGigabytes() {
        KilobyteFormat format = new KilobyteFormat();
        assertEquals("0.0 KB", format.format(0));
        assertEquals("<0.1 KB", format.format(51));
        assertEquals("1.5 KB", format.format(1536));
        // 3221225572 / 1024 = 3145728.098, a byte count past the int range, rounded to one grouped
        // decimal.
        assertEquals("3,145,728.1 KB", format.format(3221225472L + 100));
    }
}
