/*
 * Runs a task repeatedly until it returns, retrying only when it throws one of up to four listed
 * exception types. The wait before each retry starts at a given value and doubles each time. The
 * shorter doTask overloads fill the unused type slots with NoSuchException.class and call the
 * four-type form. Subclasses can veto a retry through shouldRetry and cap each wait through
 * maxRetryDelay. Failed attempts and late successes are logged at one level shared by every
 * instance.
 */
package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class Retry {
    /**
     * Shared by all instances and changed only through setLoggingLevel.
     */
    private static Level loggingLevel = Level.INFO;

    private final static Logger log = Logger.getLogger(Retry.class.getName());

    private final String description;

    public Retry(String description) {
        this.description = description;
    }

    public Retry() {
        this("<No description>");
    }

    public final <T, E1 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds, Class<E1> expectedExceptionType1, CallableWithRetry<T> callable) throws E1 {
        return doTask(maxTries, startingDelayMilliseconds, expectedExceptionType1, NoSuchException.class, NoSuchException.class, NoSuchException.class, callable);
    }

    public final <T, E1 extends Exception, E2 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds, Class<E1> expectedExceptionType1, Class<E2> expectedExceptionType2, CallableWithRetry<T> callable) throws E1, E2 {
        return doTask(maxTries, startingDelayMilliseconds, expectedExceptionType1, expectedExceptionType2, NoSuchException.class, NoSuchException.class, callable);
    }

    public final <T, E1 extends Exception, E2 extends Exception, E3 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds, Class<E1> expectedExceptionType1, Class<E2> expectedExceptionType2, Class<E3> expectedExceptionType3, CallableWithRetry<T> callable) throws E1, E2, E3 {
        return doTask(maxTries, startingDelayMilliseconds, expectedExceptionType1, expectedExceptionType2, expectedExceptionType3, NoSuchException.class, callable);
    }

    /**
     * Each call to the task gets the attempt number, starting at 1, and maxTries. The loop ends at
     * once on an exception thrown on the last allowed try or on one of an unlisted type; otherwise
     * the thread sleeps and tries again. A maxTries of 1 or less makes the first failure final.
     */
    public final <T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds, Class<E1> expectedExceptionType1, Class<E2> expectedExceptionType2, Class<E3> expectedExceptionType3, Class<E4> expectedExceptionType4, CallableWithRetry<T> callable) throws E1, E2, E3, E4 {
        long startTime = System.currentTimeMillis();
        // Zero means no retry has waited yet, so the next failure starts from
        // startingDelayMilliseconds.
        int delay = 0;
        int attemptNumber = 1;

        try {
            while (true) {
                try {
                    T result = callable.call(attemptNumber, maxTries);

                    // Only successes after at least one retry are logged; a first-try success
                    // stays silent.
                    if (attemptNumber > 1) {
                        long duration = System.currentTimeMillis() - startTime;

                        String nth;
                        if (attemptNumber == 2) nth = "2nd";
                        else if (attemptNumber == 3) nth = "3rd";
                        else nth = attemptNumber + "th";

                        log.log(loggingLevel, "Task succeeded on the " + nth + " attempt after " + duration + " milliseconds. Task description: " + description);
                    }

                    return result;
                } catch (Exception e) {
                    // The attempt cap is checked before the type, so even a listed exception is
                    // thrown once maxTries attempts have run. The unchecked cast rethrows it as it
                    // is, without wrapping, and the outer catch then sorts it.
                    if (attemptNumber >= maxTries) throw((E1)e);
                    if (!expectedExceptionType1.isAssignableFrom(e.getClass())
                        && !expectedExceptionType2.isAssignableFrom(e.getClass())
                        && !expectedExceptionType3.isAssignableFrom(e.getClass())
                        && !expectedExceptionType4.isAssignableFrom(e.getClass()))
                        throw((E1)e);

                    // A subclass can throw here to stop retrying; what it throws skips the sleep
                    // and goes straight to the outer catch.
                    shouldRetry(e);

                    // A start of 100 ms gives waits of 100, 200, 400 and so on, and the long
                    // product keeps the doubling from overflowing int. A start of 0 keeps every
                    // wait at 0, because delay is reset to the start whenever it is 0.
                    if (delay == 0) delay = startingDelayMilliseconds;
                    else delay = (int) Math.min(delay * 2L, Integer.MAX_VALUE);
                    // The cap is applied after doubling, so a cap below the start shortens even
                    // the first wait.
                    delay = Math.min(delay, maxRetryDelay());

                    attemptNumber++;

                    // attemptNumber has already been raised, so the log names the attempt about to
                    // run.
                    log.log(loggingLevel, "Task failed; attempt #" + attemptNumber + " will run in " + delay + " milliseconds. Task description: " + description + ". Exception: " + e);

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and gives up, throwing the task's last
                        // exception rather than the InterruptedException.
                        Thread.currentThread().interrupt();
                        throw((E1)e);
                    }
                }
            }
        } catch (Exception e) {
            // Expected exception types and runtime exceptions pass through; any other checked exception is wrapped
            if (expectedExceptionType1.isAssignableFrom(e.getClass())) throw((E1)e);
            if (expectedExceptionType2.isAssignableFrom(e.getClass())) throw((E1)e);
            if (expectedExceptionType3.isAssignableFrom(e.getClass())) throw((E1)e);
            if (expectedExceptionType4.isAssignableFrom(e.getClass())) throw((E1)e);
            if (e instanceof RuntimeException) throw((RuntimeException)e);
            // Reached only for a checked exception of an unlisted type, whether from the task or
            // from shouldRetry.
            throw new RuntimeException(e);
        }
    }

    /**
     * Hook called with each failure before its retry; the default allows every retry.
     */
    protected void shouldRetry(@NotNull Exception e) throws Exception {
    }

    /**
     * Upper bound in milliseconds for any single wait; the default leaves only the int range as
     * the limit.
     */
    protected int maxRetryDelay() {
        return Integer.MAX_VALUE;
    }

    /**
     * Affects logging by every Retry instance, including ones already built.
     */
    public static void setLoggingLevel(Level loggingLevel) {
        Retry.loggingLevel = loggingLevel;
    }

    @Override
    public String toString() {
        return "Retry{" +
                "description='" + description + '\'' +
                '}';
    }
}
