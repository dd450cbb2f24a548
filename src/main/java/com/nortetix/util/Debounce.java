package com.nortetix.util;

import com.nortetix.thread.ThreadUtil;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Collapses a burst of posted values into a single call of the event handler, which receives the most recently posted value.
 */
public class Debounce<T> {
    private static final Logger log = Logger.getLogger(Debounce.class.getName());
    private final int eventDelay;
    private final int maxTotalDelay;
    private final @NotNull Consumer<T> eventHandler;

    private T lastPost;
    private Thread timerThread = null;
    /**
     * nextEventTime and maxEventTime are only read and written while holding this object's
     * monitor.
     */
    private long nextEventTime = -1;
    private long maxEventTime = Long.MAX_VALUE;

    /**
     * @param eventDelay Time in milliseconds within which the next post must come in before the event handler is called.
     * @param maxTotalDelay Maximum time in milliseconds from the first post before the event handler is called.
     *                      Set to -1 for no maximum.
     * @param eventHandler Called with the most recently posted value.
     */
    public Debounce(int eventDelay, int maxTotalDelay, @NotNull Consumer<T> eventHandler) {
        this.eventDelay = eventDelay;
        this.maxTotalDelay = maxTotalDelay;
        this.eventHandler = eventHandler;
        if (eventDelay < 0) {
            throw new IllegalArgumentException("eventDelay must be a positive number of milliseconds");
        }
    }

    public synchronized void post(T input) {
        boolean startTimerThread;
        synchronized (this) {
            lastPost = input;
            nextEventTime = System.currentTimeMillis() + eventDelay;
            // maxEventTime is set only by the first post of a burst and is reset after the handler
            // runs. With eventDelay 200 and maxTotalDelay 1000, posts every 100 ms fire the
            // handler about 1000 ms after the first post instead of never.
            if (maxEventTime == Long.MAX_VALUE && maxTotalDelay != -1) {
                maxEventTime = System.currentTimeMillis() + maxTotalDelay;
            }
            // Only one timer thread exists per burst; later posts just push nextEventTime forward.
            startTimerThread = timerThread == null;
        }

        if (startTimerThread) {
            timerThread = new Thread("Debounce timer thread") {
                @Override
                public void run() {
                    try {
                        while (true) {
                            long now = System.currentTimeMillis();
                            long delayAmount;
                            // Make sure that changes to known fields that are affected by post() are immediately seen by the timer thread.
                            synchronized(Debounce.this) {
                                // The loop re-checks after every sleep because post() may have
                                // moved nextEventTime meanwhile. For example, 150 ms to
                                // nextEventTime and 40 ms to maxEventTime gives a 40 ms sleep.
                                delayAmount = Math.min(nextEventTime - now, maxEventTime - now);
                            }

                            if (delayAmount <= 0) {
                                break;
                            }
                            // Wait for the remaining delay or until interrupted.
                            ThreadUtil.sleepProduction((int) delayAmount, true);
                        }
                    }
                    catch (InterruptedException e) {
                        log.log(Level.WARNING, "Debounce timer interrupted; proceeding without waiting for further events");
                        // Continue on with this function as if the time had lapsed.
                    }

                    // The sleep function has ended either because the timer has elapsed, or the thread was interrupted.
                    synchronized (Debounce.this) {
                        // The handler runs while holding the monitor, so post() calls block until
                        // it returns.
                        eventHandler.accept(lastPost);
                        // Get a new timer thread ready for the next bunch of events to be posted.
                        timerThread = null;
                        maxEventTime = Long.MAX_VALUE;
                    }
                }
            };
            timerThread.start();
        }
    }

    public void flush() {
        // The field is read once so the null check, interrupt and join all use the same thread.
        Thread thread = timerThread;
        if (thread == null) {
            return;
        }
        // Skip the rest of the debounce period by interrupting the timer thread.
        thread.interrupt();
        try {
            // Returning from join means the handler has already run with the last posted value.
            thread.join();
            synchronized (this) {
                // A post after the timer ended may have started a new timer: keep that one.
                if (timerThread == thread) {
                    timerThread = null;
                }
            }
        }
        catch (InterruptedException e) {
            log.warning("Debounce interrupted during close(), it is possible that the last event posted may not be processed");
        }
    }
}
