/*
 * Checks that ByteCountingOutputStream counts every byte written, whichever write method a
 * PrintStream calls.
 */
package com.nortetix.misc.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ByteCountingOutputStreamTest {
    @Test
    void countsWhatIsWritten() throws Exception {
        ByteCountingOutputStream counter = new ByteCountingOutputStream();
        try (PrintStream out = new PrintStream(counter, true, "UTF-8")) {
            out.print("héllo");
            out.write(1);
            out.write(new byte[10], 2, 5);
        }
        // 6 bytes for "héllo" in UTF-8, 1 for the single write and 5 from the slice make 12; the
        // count is read after close has flushed the PrintStream.
        assertEquals(12, counter.getSize());
    }
}
