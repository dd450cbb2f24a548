/*
 * Checks that a printed stack frame parses back into a StackTraceElement. A checked exception is
 * rethrown as itself when it matches the allowed type; otherwise it is wrapped in a
 * RuntimeException whose cause is the original.
 */
package com.nortetix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ExceptionCoreUtilsTest {
    @Test
    void parsesFramesAndRethrows() {
        assertEquals(new StackTraceElement("com.nortetix.core.AppSettings", "getProperty", "AppSettings.java", 213),
                ExceptionCoreUtils.parseStackTraceElement("com.nortetix.core.AppSettings.getProperty(AppSettings.java:213)"));
        // Native Method frames parse with a null file name and line -1, and text not in frame form
        // fails.
        assertEquals(new StackTraceElement("a.B", "c", null, -1), ExceptionCoreUtils.parseStackTraceElement("a.B.c(Native Method)"));
        assertThrows(RuntimeException.class, () -> ExceptionCoreUtils.parseStackTraceElement("garbage"));

        IOException io = new IOException();
        // The frame count at creation, compared after the rethrow, which must have lengthened the
        // stack trace.
        int depth = io.getStackTrace().length;
        assertSame(io, assertThrows(IOException.class, () -> ExceptionCoreUtils.rethrowTypeSafeException(io, IOException.class)));
        assertTrue(io.getStackTrace().length > depth);
        assertSame(io, assertThrows(RuntimeException.class, () -> ExceptionCoreUtils.rethrowTypeSafeException(io, IllegalStateException.class)).getCause());
        assertSame(io, assertThrows(RuntimeException.class, () -> ExceptionCoreUtils.rethrowUnchecked(io)).getCause());
    }
}
