/*
 * Checks TimeoutTask. doWithTimeout throws TimeoutException once a callable or runnable runs past
 * its limit. doWithTimeoutSingleThreaded ends a blocking task with an interrupt, treats 0 as no
 * limit, and must leave the caller's interrupt flag clear afterwards.
 */
package com.nortetix.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.Test;

class TimeoutTaskTest {
    @Test
    void stopsSlowTasks() throws Exception {
        TimeoutTask task = new TimeoutTask();
        assertEquals("done", task.doWithTimeout(() -> "done", 5000, "quick"));
        // The 10 s sleep runs past the 50 ms limit.
        assertThrows(TimeoutException.class, () -> task.doWithTimeout(() -> {
            Thread.sleep(10000);
            return null;
        }, 50, "slow callable"));
        // The runnable swallows its interrupt, but the call still ends with TimeoutException.
        assertThrows(TimeoutException.class, () -> task.doWithTimeout(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // the timeout interrupts it
            }
        }, 50, "slow runnable"));
        assertEquals(7, task.doWithTimeoutSingleThreaded(() -> 7, 5000));
        // The limit interrupts the sleep, and the InterruptedException is returned as the cause of
        // a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> task.doWithTimeoutSingleThreaded(() -> {
            Thread.sleep(10000);
            return null;
        }, 50));
        assertTrue(e.getCause() instanceof InterruptedException);
    }

    @Test
    void waitsWithoutTimeoutAndClearsItsOwnInterrupt() {
        TimeoutTask task = new TimeoutTask();
        assertEquals(9, task.doWithTimeoutSingleThreaded(() -> {
            Thread.sleep(300);
            return 9;
        }, 0), "zero means no timeout");
        // The busy loop never checks the interrupt, so it finishes after about 300 ms and returns
        // 8 despite the 50 ms limit.
        assertEquals(8, task.doWithTimeoutSingleThreaded(() -> {
            long end = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < end) {
                // computes past the timeout, with no blocking call that would take the interrupt
            }
            return 8;
        }, 50));
        assertFalse(Thread.interrupted(), "the timeout's interrupt must not reach the caller");
    }
}
