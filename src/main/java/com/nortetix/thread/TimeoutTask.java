package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Bounds how long a task may run in one of three ways: on its own thread, on a single-thread
 * executor, or on the caller's thread watched by a daemon timer thread. On timeout, onTimeout() is
 * called, which by default only interrupts the running thread.
 */
public class TimeoutTask {
    private static final Logger log = Logger.getLogger(TimeoutTask.class.getName());

    /**
     * @param timeoutMilliseconds set to zero or less for an infinite timeout
     */
    public final void doWithTimeout(Runnable runnable, int timeoutMilliseconds, String threadName) throws InterruptedException, TimeoutException {
        // Run the task on a dedicated thread and wait for it with join(), so the timer starts as soon as the thread is started.
        Thread thread = new Thread(runnable, threadName);
        thread.start();
        try {
            if (timeoutMilliseconds <= 0) {
                thread.join();
            }
            else {
                thread.join(timeoutMilliseconds);
                if (thread.isAlive()) {
                    // The task thread is not stopped here, only interrupted by default, so a task
                    // that ignores interrupts keeps running after the exception is thrown.
                    onTimeout(thread);
                    throw new TimeoutException("Timeout task '" + threadName + "' did not finish within " + timeoutMilliseconds + " milliseconds.");
                }
            }
        }
        catch (InterruptedException ie) {
            // In the event the main thread receives an interrupt, allow it to propagate to the new thread.
            thread.interrupt();
            throw ie;
        }
    }

    public final <T> T doWithTimeout(Callable<T> callable, int timeoutMilliseconds, String threadName) throws InterruptedException, TimeoutException, ExecutionException {
        // A new executor is made for each call and shut down in the finally block, so no worker
        // thread is reused across calls.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new MyThreadFactory(threadName, true));
        try {
            Future<T> future = executorService.submit(callable);
            if (timeoutMilliseconds <= 0) {
                return future.get();
            }
            else {
                try {
                    return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
                }
                catch (TimeoutException e) {
                    // cancel(true) interrupts the worker if it is running, so the task may still
                    // be running when the exception reaches the caller.
                    future.cancel(true);
                    throw e;
                }
                catch (InterruptedException e) {
                    future.cancel(true);
                    throw e;
                }
            }
        }
        finally {
            // shutdown() neither waits nor interrupts, so a task that ignored the cancel keeps its
            // thread until it returns.
            executorService.shutdown();
        }
    }

    /**
     * This is a variation of ThreadUtil.doWithTimeout() that interrupt() the main thread without spinning off another thread to run the task.
     * Additionally, the execution of the task is still synchronous, just a little bit of extra work is needed to handle interrupts for timeout detection.
     */
    public final <T> T doWithTimeoutSingleThreaded(Callable<T> task, int timeoutMilliseconds) {
        return doWithTimeoutSingleThreaded(task, timeoutMilliseconds, RuntimeException.class, RuntimeException.class);
    }

    public final <T, E1 extends Throwable> T doWithTimeoutSingleThreaded(Callable<T> task, int timeoutMilliseconds, Class<E1> exceptionClass1)
            throws E1 {
        return doWithTimeoutSingleThreaded(task, timeoutMilliseconds, exceptionClass1, RuntimeException.class);

    }

    /**
     * This is a variation of ThreadUtil.doWithTimeout() that interrupt() the main thread without spinning off another thread to run the task.
     * Additionally, the execution of the task is still synchronous, just a little bit of extra work is needed to handle interrupts for timeout detection.
     * @param timeoutMilliseconds set to zero or less for an infinite timeout
     */
    public final <T, E1 extends Throwable, E2 extends Throwable> T doWithTimeoutSingleThreaded(Callable<T> task, int timeoutMilliseconds,
                                                                                         Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2 {
        // With a timeout of zero or less this deadline is already past, but the timer thread is
        // then never started, so the task runs unbounded. For example, a timeout of 5000 gives a
        // deadline of now + 5000 ms.
        final Date timeoutDate = new Date(System.currentTimeMillis() + timeoutMilliseconds);
        final Object lock = new Object();
        final Thread mainThread = Thread.currentThread();

        // One-element arrays let the anonymous thread change the flags; every read and write
        // happens while holding lock.
        final boolean[] finished = {false};
        final boolean[] timedOut = {false};
        Thread t = new Thread("Timeout thread will wait until " + timeoutDate.toString()) {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        while (!finished[0]) {
                            // Wait for the remaining time, but at least 1 ms so wait() is never given zero or a negative value.
                            long waitTime = Math.max(timeoutDate.getTime() - System.currentTimeMillis(), 1);
                            lock.wait(waitTime);

                            // wait() can return early after a notify or a spurious wakeup, so
                            // finished and the deadline are both checked again before
                            // interrupting.
                            if (!finished[0] && System.currentTimeMillis() >= timeoutDate.getTime()) {
                                log.warning("Main thread " + mainThread.getName() + " did not finish within timeout period of " + timeoutMilliseconds + "; will call onTimeout() method to interrupt it.");
                                timedOut[0] = true;
                                // This runs while lock is held, so the finally block cannot mark
                                // the task finished between the check above and the interrupt.
                                onTimeout(mainThread);
                                // If post processing needs to take place AFTER the main thread is interrupted, it might be the posted work of a separate thread running data cleanup or
                                //  an error handling method, it needs to be started from the onTimeout() method in a non-daemon thread.
                                break;
                            }
                        }
                    }
                }
                catch (InterruptedException e) {
                    log.warning("Timeout thread was interrupted; it will not trigger an interrupt() in the main thread");
                }
            }
        };
        // As a daemon, a waiting timer never keeps the JVM alive; it exits once finished is set
        // and notified.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        if (timeoutMilliseconds > 0) {
            t.start();
        }

        try {
            // The task runs on the calling thread and must react to interrupts, or the timeout
            // only takes effect after it returns.
            return task.call();
        }
        catch (Exception e) {
            if (exceptionClass1.isAssignableFrom(e.getClass())) {
                throw (E1)e;
            }
            if (exceptionClass2.isAssignableFrom(e.getClass())) {
                throw (E1)e;
            }
            // Any other exception is rethrown unchecked, so callers only have to handle the exception types passed in.
            throw ExceptionCoreUtils.rethrowUnchecked(e);
        }
        finally {
            // Once finished is set under the lock, the timer thread can no longer interrupt the
            // caller.
            synchronized (lock) {
                finished[0] = true;
                lock.notifyAll();
                if (timedOut[0]) {
                    // The interrupt only told the task that its time was up: clear it, so the caller's next blocking call still works.
                    Thread.interrupted();
                }
            }
        }
    }

    protected void onTimeout(Thread mainThread) {
        mainThread.interrupt();
    }
}
