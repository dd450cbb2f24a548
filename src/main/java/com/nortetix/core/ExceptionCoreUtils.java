/*
 * Helpers for rethrowing throwables without declaring checked exceptions, for extending a
 * throwable's stack trace with the current thread's frames, and for parsing one printed
 * stack-trace line back into a StackTraceElement. The rethrow methods never return normally; their
 * return type lets callers write "throw rethrow...(e)" so the compiler treats the call as ending
 * the path. rethrowTypeSafeException calls appendCurrentStackTrace on whatever it throws, so the
 * trace shows both where the throwable arose and where it was rethrown.
 */
package com.nortetix.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ExceptionCoreUtils {

    private static final Logger log = Logger.getLogger(ExceptionCoreUtils.class.getName());

    /**
     * Checked exceptions can still be ignored by wrapping them with this method, then throwing result.
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        // Unchecked throwables are rethrown unchanged; any checked one is wrapped in a
        // RuntimeException with it as the cause.
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }

    /**
     * Appends the stack trace of the current thread to the stack trace of the given throwable.
     */
    public static void appendCurrentStackTrace(Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        StackTraceElement[] other = new RuntimeException().getStackTrace();
        // The new exception's first frame is this method's own. It is replaced by a marker naming
        // the current thread, so the merged trace reads: original frames, marker, then the
        // caller's frames.
        other[0] = new StackTraceElement(other[0].getClassName(), "=== Appending stack trace of current thread: " + Thread.currentThread().getName() + " ===", other[0].getFileName(), other[0].getLineNumber());
        List<StackTraceElement> merged = new ArrayList<>(trace.length + other.length);
        Collections.addAll(merged, trace);
        Collections.addAll(merged, other);
        StackTraceElement[] combined = merged.toArray(new StackTraceElement[0]);
        // Modifies t in place; each further call appends another block of frames.
        t.setStackTrace(combined);
    }

    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable>
    E1 rethrowTypeSafeException(Throwable t, Class<E1> c1, Class<E2> c2, Class<E3> c3, Class<E4> c4, Class<E5> c5, Class<E6> c6)
    throws E1, E2, E3, E4, E5, E6 {
        // Classes are tested in order c1 to c6 and the first match wins. The matched throwable is
        // thrown as it is, since the cast to E1 is unchecked and keeps its runtime type. Unmatched
        // Errors and RuntimeExceptions are rethrown, and anything else is wrapped, with the
        // wrapper rather than the cause getting the appended trace.
        if (c1.isAssignableFrom(t.getClass())) {
            appendCurrentStackTrace(t);
            throw (E1) t;
        } else if (c2.isAssignableFrom(t.getClass())) {
            appendCurrentStackTrace(t);
            throw (E1) t;
        } else if (c3.isAssignableFrom(t.getClass())) {
            appendCurrentStackTrace(t);
            throw (E1) t;
        } else if (c4.isAssignableFrom(t.getClass())) {
            appendCurrentStackTrace(t);
            throw (E1) t;
        } else if (c5.isAssignableFrom(t.getClass())) {
            appendCurrentStackTrace(t);
            throw (E1) t;
        } else if (c6.isAssignableFrom(t.getClass())) {
            appendCurrentStackTrace(t);
            throw (E1) t;
        } else if (t instanceof Error) {
            appendCurrentStackTrace(t);
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            appendCurrentStackTrace(t);
            throw (RuntimeException) t;
        } else {
            RuntimeException x = new RuntimeException(t);
            appendCurrentStackTrace(x);
            throw x;
        }
    }

    public static <E1 extends Throwable> E1 rethrowTypeSafeException(Throwable t, Class<E1> c1) throws E1 {
        // The remaining slots are filled with RuntimeException.class, so unchecked exceptions
        // match c2 and are treated as in the general case.
        return rethrowTypeSafeException(t, c1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Parsed format is qualifen.classname.methodname(filename.java:line)
     * <p>Example:
     * <pre>
     * com.nortetix.core.AppSettings.getProperty(AppSettings.java:213)
     * </pre>
     */
    public static StackTraceElement parseStackTraceElement(String input) {
        int b1 = input.lastIndexOf('(');
        int b2 = input.indexOf(':', b1);
        int dot = input.lastIndexOf('.', b1);
        try {
            String qualClassName = input.substring(0, dot);
            String method = input.substring(dot + 1, b1);
            String file;
            int line;
            if (b2 == -1) {
                file = null;
                line = -1;
            } else {
                file = input.substring(b1 + 1, b2);
                line = Integer.parseInt(input.substring(b2 + 1, input.length() - 1));
            }
            return new StackTraceElement(qualClassName, method, file, line);
        } catch (Exception e) {
            // Any index or number error, for example input with no '(' or '.', is rethrown with
            // the input text.
            throw new RuntimeException("Could not parse line:\n" + input, e);
        }
    }


}
