/*
 * Captures standard output while a four-step progress bar advances once and then completes, and
 * checks the carriage-return-led lines it printed.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AsciiProgressBarTest {
    @Test
    void drawsTheBarWithCountsAndTime() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer, and the finally block restores the real
        // stream even if the bar throws.
        System.setOut(new PrintStream(out, true));
        try {
            AsciiProgressBar bar = new AsciiProgressBar(4);
            bar.increment();
            bar.complete();
        } finally {
            System.setOut(saved);
        }
        String text = out.toString();
        // One of four is 25%, and 25% of the 32-column bar is eight '=' followed by the '>'
        // marker; the eta value varies, so only the prefix is compared.
        assertTrue(text.startsWith("\r 25% [========>                       ] 1 of 4 eta "), text);
        // Completion draws the full bar and elapsed time in place of eta, then a newline.
        assertTrue(text.endsWith("\r100% [================================] 4 of 4 elapsed 0s \n"), text);
    }
}
