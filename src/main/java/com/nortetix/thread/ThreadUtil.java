/*
 * Helpers for waiting on Future results, running tasks in parallel, finding a thread by name and
 * sleeping; the class keeps no state except its logger. getNoInterrupt retries getInterruptible
 * until the future yields. getInterruptible calls Future.get and passes the cause of an
 * ExecutionException or CompletionException to ExceptionCoreUtils.rethrowTypeSafeException,
 * together with up to six exception classes chosen by the caller. Shorter overloads fill the
 * unused class slots with RuntimeException.class, so those slots add no checked exceptions.
 * doTasks gives each input its own pool thread, and its typed overloads send task failures through
 * the same rethrow call.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.tuple.Pair;
import com.nortetix.function.FunctionThrowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class ThreadUtil {
    /**
     * Shared by every method here: WARNING for interrupts, failed futures and debug delays, and
     * CONFIG for production sleeps.
     */
    private static final Logger log = Logger.getLogger( ThreadUtil.class.getName() );

    /**
     * Finds the topmost thread group by following getParent from the current thread's group, then
     * lists all live threads in it recursively and compares names exactly. If several threads
     * share the name, the last one in the enumeration wins; null is returned when none matches.
     */
    public static Thread getThreadByName(@NotNull String name) {
        Thread returnThread = null;
        ThreadGroup rootT = null;
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        while ( threadGroup != null ) {
            rootT = threadGroup;
            threadGroup = threadGroup.getParent();
        }
        if ( rootT != null ) {
            // activeCount is only an estimate, so enumerate silently leaves out any thread started
            // after this call that does not fit in the array.
            Thread[]  threads = new Thread[rootT.activeCount()];
            rootT.enumerate( threads, true );
            for ( Thread thread : threads ) {
                // enumerate may fill fewer slots than activeCount estimated
                if ( thread != null && thread.getName().equals(name) ) {
                    returnThread = thread;
                }
            }
        }
        return returnThread;
    }

    /**
     * Fills all six exception slots with RuntimeException.class, so the call declares no checked
     * exceptions.
     */
    public static <T> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt) {
        return getNoInterrupt(future, cancelOnInterrupt, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Each shorter overload fills its missing slots with RuntimeException.class and delegates to
     * the six-class version.
     */
    public static <T, E1 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1) throws E1 {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2) throws E1, E2 {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3 {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Blocks until the future finishes, and an interrupt does not end the wait: each
     * InterruptedException is caught and get is called again. With cancelOnInterrupt, cancel(true)
     * is requested. A future that has not finished then makes the next get throw
     * CancellationException, which escapes unchanged because it is unchecked. A future that has
     * already finished still returns its value.
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6 {
        boolean isInterrupted = false;
        try {
            while (true) {
                try {
                    return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
                } catch (InterruptedException ie) {
                    // Clearing the flag stops the retried get from throwing again at once; the
                    // interrupt is kept in isInterrupted instead.
                    Thread.interrupted(); // clear interrupt flag
                    isInterrupted = true;
                    if (cancelOnInterrupt) {
                        future.cancel( true );
                        log.log(Level.WARNING, "Thread "+Thread.currentThread().getName()+ " was interrupted, sending cancellation request");
                    } else {
                        log.log(Level.WARNING, "Thread "+Thread.currentThread().getName()+ " was interrupted, but will be ignored until task completes");
                    }
                }
            }
        } finally {
            // Sets the interrupt flag again exactly once, whether the method returns a value or an
            // exception escapes, so callers further up still see the interrupt.
            if ( isInterrupted ) {
                Thread.currentThread().interrupt(); // propagates interrupt
            }
        }
    }

    /**
     * Fills every class slot with RuntimeException.class, so only InterruptedException is checked.
     */
    public static <T> T getInterruptible(Future<T> future) throws InterruptedException {
        return getInterruptible(future, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * The overloads with one to five classes pad the remaining slots with RuntimeException.class
     * before delegating.
     */
    public static <T, E1 extends Throwable> T getInterruptible(@NotNull Future<T> future, Class<E1> exceptionClass1) throws E1, InterruptedException {
        return getInterruptible(future, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable> T getInterruptible(@NotNull Future<T> future, Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getInterruptible(@NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> T getInterruptible(@NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4) throws E1, E2, E3, E4, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable> T getInterruptible(@NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5) throws E1, E2, E3, E4, E5, InterruptedException {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, RuntimeException.class);
    }

    /**
     * Variation of {@link Future#get()}, but wraps exceptions of underlying task into
     * specific, type safe exceptions, ready for handling in a type safe way.
     * Avoids throwing {@link java.util.concurrent.ExecutionException} and {@link java.util.concurrent.CompletionException}
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T getInterruptible(@NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6, InterruptedException {
        // InterruptedException and CancellationException from get pass through unchanged; only the
        // two wrapper types below are unwrapped.
        try {
            return future.get();
        } catch (ExecutionException | CompletionException e) {
            // The cause is passed instead of the wrapper, so callers can catch the task's own
            // exception type. Whatever rethrowTypeSafeException returns is thrown here.
            throw ExceptionCoreUtils.rethrowTypeSafeException(e.getCause(), exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    /**
     * Version of get that swallows all exceptions and returns null instead
     * (a warning is logged when an error is detected)
     */
    public static <T> T getOrNull(Future<T> future) {
        // A null result cannot be told apart from a task that really returned null, and
        // cancellation is also turned into null.
        try {
            return future.get();
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's flag, so it is set again for
                // code further up the stack.
                Thread.currentThread().interrupt(); // keeps the caller's interrupt
            }
            log.log(Level.WARNING, "Error while getting future result", e);
            return null;
        }
    }

    /**
     * Does list of tasks in parallel using number of threads equal to number
     * of tasks; caution to not abuse number of threads for very large number
     * of tasks
     * @param inputs inputs for task to act upon
     * @param task to run repeatedly
     * @param <T> result type
     * @param <I> inputs for task type
     * @return list (in same order) of task results
     */
    public static <T, I> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task) throws InterruptedException, ExecutionException, CompletionException {
        // Each task is tagged with the position of its input. For inputs [a, b, c], the task for b
        // returns Pair(1, r(b)), so the result is [r(a), r(b), r(c)] whatever order the tasks
        // finish in.
        List<Future<Pair<Integer, T>>> futures = new ArrayList<>(inputs.size());
        // newFixedThreadPool rejects a size of zero, so an empty input still gets one thread, runs
        // no tasks and returns an empty list.
        ExecutorService worker = Executors.newFixedThreadPool(Math.max(1, inputs.size()));
        int nextIndex = 0;
        try {
            for (final I input : inputs) {
                // A fresh final copy is taken on each pass because the lambda can only capture
                // effectively final variables, and nextIndex keeps changing.
                final int index = nextIndex++;
                futures.add(worker.submit(() -> new Pair<>(index, task.apply(input))));
            }

            // Filled with nulls first because ArrayList.set throws for any index at or beyond the
            // current size.
            List<T> result = new ArrayList<>(inputs.size());
            for (int i = 0; i < inputs.size(); i++) {
                result.add(null);
            }
            for (Future<Pair<Integer, T>> future : futures) {
                // Waits in submission order. The first failed future throws ExecutionException and
                // the results already gathered are dropped.
                Pair<Integer, T> pair = future.get();
                result.set(pair.a, pair.b);
            }
            return result;
        } finally {
            // shutdown accepts no new tasks but does not interrupt running ones. After a failure,
            // the remaining tasks keep running in the background until they finish.
            worker.shutdown();
        }
    }

    /**
     * Version of {@link #doTasks(List, FunctionThrowable)} with typesafe exceptions
     */
    public static <T, I, E1 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1) throws InterruptedException, E1 {
        // Fills slots two to six with RuntimeException.class; the wider overloads below follow the
        // same pattern.
        return doTasks(inputs, task, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Typesafe version of doTasks
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2) throws InterruptedException, E1, E2 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Typesafe version of doTasks
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws InterruptedException, E1, E2, E3 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Typesafe version of doTasks
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4) throws InterruptedException, E1, E2, E3, E4 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Typesafe version of doTasks
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5) throws InterruptedException, E1, E2, E3, E4, E5 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, RuntimeException.class);
    }

    /**
     * Typesafe version of doTasks
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws InterruptedException, E1, E2, E3, E4, E5, E6 {
        // An InterruptedException from the wait passes through as it is. Only the cause of the
        // first failed task, taken in input order, is mapped to the caller's types.
        try {
            return doTasks(inputs, task);
        } catch (ExecutionException | CompletionException e) {
            // Whatever rethrowTypeSafeException returns for that cause is thrown; the
            // ExecutionException wrapper never reaches the caller.
            throw ExceptionCoreUtils.rethrowTypeSafeException(e.getCause(), exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    /**
     * Logs the debugging-delay warning by default.
     */
    public static void sleepDebug(long milliseconds) {
        sleepDebug(milliseconds, false);
    }

    /**
     * Sleep on a thread for debugging only - use production version for
     * anywhere except debug
     *
     * @param milliseconds to sleep
     * @param suppressMessage if true, the debugging delay warning is not logged;
     *                an {@link InterruptedException} is always rethrown as a {@link RuntimeException}
     *
     * if zero value is past in, does not execute sleep method
     */
    public static void sleepDebug(long milliseconds, boolean suppressMessage) {
        // Zero or negative values skip both the warning and the sleep.
        if (milliseconds > 0) {
            try {
                if (!suppressMessage) {
                    log.warning("There is a debugging delay of " + milliseconds + " milliseconds; this should never happen in production code");
                }
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before wrapping, because the RuntimeException
                // hides the InterruptedException from catch blocks that look for it.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sleep on a thread in parallel execution mode/ safe for production
     */
    public static void sleepProduction(int milliseconds) throws InterruptedException {
        // Logs the sleep message by default.
        sleepProduction(milliseconds, false);
    }

    /**
     * Sleep on a thread in parallel execution mode/ safe for production
     *
     * @param milliseconds to sleep
     * @param silent true suppresses log msg, otherwise logs message
     *
     * if zero value is past in, does not execute sleep method
     */
    public static void sleepProduction(int milliseconds, boolean silent) throws InterruptedException {
        // Unlike sleepDebug, an interrupt reaches the caller as a checked InterruptedException.
        // The int parameter caps a single call at Integer.MAX_VALUE milliseconds, about 24.8 days.
        if (milliseconds > 0) {
            if (!silent) {
                // Logged at CONFIG, below the INFO threshold of the default java.util.logging
                // setup, so the message only shows when that level is enabled.
                log.config( "Sleep called for "+milliseconds+" milliseconds");
            }
            Thread.sleep(milliseconds);
        }
    }
}
