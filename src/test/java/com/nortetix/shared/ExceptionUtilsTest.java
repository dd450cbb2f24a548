/*
 * Checks ExceptionUtils on one IOException and a RuntimeException that wraps it. The tests cover
 * the stack trace text, unwrapping, searching the cause chain, message text, and turning a checked
 * exception from a lambda into an unchecked one.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.core.WrapperException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class ExceptionUtilsTest {
    @Test
    void tracesUnwrapsAndSearchesTheChain() {
        IOException cause = new IOException("disk full");
        RuntimeException wrapper = new RuntimeException(cause);
        // The trace text starts with the exception's own string, followed by a line separator and
        // the first frame.
        assertTrue(ExceptionUtils.stackTrace(cause).startsWith("java.io.IOException: disk full" + System.lineSeparator() + "\tat "));
        assertSame(cause, ExceptionUtils.getRootCause(wrapper));
        // Both the WrapperException and the InvocationTargetException are peeled off to reach the
        // IOException.
        assertSame(cause, ExceptionUtils.unwrapException(new WrapperException(new InvocationTargetException(cause))));
        assertSame(cause, ExceptionUtils.findInChain(wrapper, IOException.class));
        // The first match for Exception is the wrapper itself, whose cause is the IOException.
        assertSame(cause, ExceptionUtils.getSpecificCause(wrapper, Exception.class).getCause());
        assertNull(ExceptionUtils.findInChain(wrapper, SQLException.class));
        // A cause with a message gives just the message. The wrapper gives its full string, and an
        // exception without a message gives its class name.
        assertEquals("disk full", ExceptionUtils.exceptionToMessage(cause, false));
        assertEquals(wrapper.toString(), ExceptionUtils.exceptionToMessage(wrapper, false));
        assertEquals("java.io.IOException", ExceptionUtils.exceptionToMessage(new IOException(), false));
        // The checked IOException thrown inside noException comes out as a RuntimeException.
        assertThrows(RuntimeException.class, () -> ExceptionUtils.noException(() -> {
            throw cause;
        }));
    }
}
