/*
 * Checks that ReaderScanner streams a reader to a writer, passing each regex match to handleMatch
 * and copying the text between matches unchanged, across buffer refills.
 */
package com.nortetix.misc.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import org.junit.jupiter.api.Test;

class ReaderScannerTest {
    @Test
    void rewritesEveryMatchIncludingOneAcrossTheBufferEdge() throws IOException {
        ReaderScanner upper = new ReaderScanner() {
            @Override
            protected void handleMatch(Writer writer, String match) throws IOException {
                writer.write(match.toUpperCase());
            }
        };
        // "#tag1 x" is 7 characters and the dashes are BUFFERSIZE - 10, so "#tag22" starts at
        // BUFFERSIZE - 3 and runs 3 characters past the first buffer.
        String text = "#tag1 x" + "-".repeat(ReaderScanner.BUFFERSIZE - 10) + "#tag22 y #tag333";
        StringWriter out = new StringWriter();
        upper.scan("#tag\\d+", 10, new StringReader(text), out);
        // Uppercasing leaves the digits alone, so only "#tag" changes.
        assertEquals(text.replace("#tag", "#TAG"), out.toString());
        StringWriter removed = new StringWriter();
        // The base handleMatch writes nothing, so each digit is removed.
        new ReaderScanner().scan("\\d", 1, new StringReader("a1b22c"), removed);
        assertEquals("abc", removed.toString());
    }

    @Test
    void matchOffsetsHoldPastTheFirstKilobyteOfAChunk() throws IOException {
        ReaderScanner wrap = new ReaderScanner() {
            @Override
            protected void handleMatch(Writer writer, String match) throws IOException {
                writer.write("<" + match + ">");
            }
        };
        StringBuilder text = new StringBuilder();
        // 200 lines of 11 to 15 characters make about 2,780 characters, so many matches sit past
        // the first 1,024.
        for (int n = 0; n < 200; n++) {
            text.append("word").append(n).append(" x=").append(n).append(";\n");
        }
        StringWriter out = new StringWriter();
        wrap.scan("x=[0-9]+;", 20, new StringReader(text.toString()), out);
        assertEquals(text.toString().replaceAll("(x=[0-9]+;)", "<$1>"), out.toString());
    }
}
