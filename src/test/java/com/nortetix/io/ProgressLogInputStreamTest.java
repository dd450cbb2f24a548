/*
 * Checks ProgressLogInputStream, which logs a progress line each time a set number of bytes has
 * been read and logs the remaining count when it is closed.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class ProgressLogInputStreamTest {
    @Test
    void logsEachIntervalAndTheRestOnClose() throws IOException {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger("ProgressLogInputStreamTest");
        // Only the collecting handler below receives the records; none reach the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        // One message per 1000 bytes, logged at INFO to the test's own logger.
        try (ProgressLogInputStream in = new ProgressLogInputStream(new ByteArrayInputStream(new byte[2500]), 1000, logger, Level.INFO)) {
            assertEquals(0, in.read());
            assertEquals(1999, in.read(new byte[1999]));
            // After 2000 bytes, read as 1 and then 1999, exactly one message has been logged.
            assertEquals(1, messages.size());
            assertEquals(500, in.readAllBytes().length);
        }
        // The last 500 bytes pass no further mark, so close logs them as the second message.
        assertEquals(2, messages.size(), messages.toString());
        // The expected total is built with ByteLengthFormat itself, so the check does not depend
        // on how it words 2500 bytes.
        assertTrue(messages.get(1).startsWith("Streamed 500 bytes") && messages.get(1).endsWith("total read: " + new com.nortetix.format.ByteLengthFormat().format(2500)), messages.get(1));
    }
}
