/*
 * Checks the text that SimpleFormatterThreadsafe makes for a log record, and that
 * enableThreadsafeLogging puts it on a handler that had a SimpleFormatter.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.logging.*;
import org.apache.commons.lang3.time.FastDateFormat;
import org.junit.jupiter.api.Test;

class SimpleFormatterThreadsafeTest {
    @Test
    void formatsTheRecordAtItsOwnTime() {
        LogRecord record = new LogRecord(Level.WARNING, "disk {0} full");
        record.setParameters(new Object[]{"C"});
        record.setInstant(Instant.parse("2001-02-03T12:00:00Z"));
        record.setLoggerName("app");
        // The expected stamp uses the default locale and zone, so the comparison holds wherever it
        // runs.
        String stamp = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM).format(record.getMillis()) + " "
                + FastDateFormat.getTimeInstance(FastDateFormat.FULL).format(record.getMillis());
        String nl = System.lineSeparator();
        // The expected text is the stamp and logger name, a line break, then the localized level
        // and the message with {0} filled in.
        assertEquals(stamp + " app" + nl + Level.WARNING.getLocalizedName() + ": disk C full" + nl, new SimpleFormatterThreadsafe().format(record));

        Logger logger = Logger.getLogger("SimpleFormatterThreadsafeTest");
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
        SimpleFormatterThreadsafe.enableThreadsafeLogging();
        assertTrue(handler.getFormatter() instanceof SimpleFormatterThreadsafe);
        // Detaching the handler leaves the shared named logger as it was.
        logger.removeHandler(handler);
    }
}
