/*
 * Checks ThreadUtil helpers that map a list through tasks, get a future's value or null, wait for
 * a future without giving up on interrupts, and find a thread by name.
 */
package com.nortetix.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class ThreadUtilTest {
    @Test
    void doesTasksAndWaitsThroughInterrupts() throws Exception {
        // The results keep the order of the inputs.
        assertEquals(List.of(2, 4, 6), ThreadUtil.doTasks(List.of(1, 2, 3), n -> n * 2));
        // Given IOException.class, the task's IOException is thrown as itself.
        IOException e = assertThrows(IOException.class, () -> ThreadUtil.doTasks(List.of(1), n -> {
            throw new IOException("bad " + n);
        }, IOException.class));
        assertEquals("bad 1", e.getMessage());
        // A failed future gives null instead of an exception.
        assertNull(ThreadUtil.getOrNull(CompletableFuture.failedFuture(new IOException())));

        CompletableFuture<String> later = CompletableFuture.supplyAsync(() -> {
            ThreadUtil.sleepDebug(50, true);
            return "x";
        });
        // The thread is interrupted before the wait, yet getNoInterrupt still waits for the result
        // and sets the flag again afterwards.
        Thread.currentThread().interrupt();
        assertEquals("x", ThreadUtil.getNoInterrupt(later, false));
        // Thread.interrupted both checks the flag and clears it, so later code on this thread
        // starts clean.
        assertTrue(Thread.interrupted(), "the interrupt is kept");
        assertSame(Thread.currentThread(), ThreadUtil.getThreadByName(Thread.currentThread().getName()));
    }
}
