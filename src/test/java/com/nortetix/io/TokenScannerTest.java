/*
 * Checks TokenScanner.search. It returns the bytes of a buffered stream up to and including a stop
 * sequence and leaves the rest for the next scanner.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class TokenScannerTest {
    @Test
    void readsUpToAndIncludingTheStopSequence() throws IOException {
        // After "\r\n\r" the next "\r" breaks the match; the search has to restart from that byte,
        // not skip it, to find the stop sequence two bytes later.
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("ab\r\n\r\r\n\r\nREST".getBytes(StandardCharsets.US_ASCII)));
        byte[] stop = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals("ab\r\n\r\r\n\r\n", new String(new TokenScanner(in).search(stop), StandardCharsets.US_ASCII));
        // With no stop sequence left, the rest of the stream up to its end is returned.
        assertEquals("REST", new String(new TokenScanner(in).search(stop), StandardCharsets.US_ASCII));
    }

    @Test
    void findsTheStopSequenceAfterAnExtraRepeatOfItsFirstByte() throws IOException {
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("x--->REST".getBytes(StandardCharsets.US_ASCII)));
        // The third dash breaks "-->" after "--", yet the last two dashes still begin the match
        // that ">" completes.
        assertEquals("x--->", new String(new TokenScanner(in).search("-->".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
    }
}
