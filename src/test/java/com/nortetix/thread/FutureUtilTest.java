/*
 * Checks FutureUtil. runAsyncCancelable runs work on a named thread or on a given executor, and
 * getCancelable and getInterruptible rethrow a failure as its own type. Cancelling works both on a
 * queued task and on a running one.
 */
package com.nortetix.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class FutureUtilTest {
    @Test
    void runsCancelsAndRethrows() throws Exception {
        // A task that finishes normally completes with null.
        assertNull(FutureUtil.runAsyncCancelable(() -> { }, "quick").get(5, TimeUnit.SECONDS));
        // The task's IllegalStateException comes out as itself, not wrapped in an
        // ExecutionException.
        assertThrows(IllegalStateException.class, () -> FutureUtil.getCancelable(FutureUtil.runAsyncCancelable(() -> {
            throw new IllegalStateException();
        }, "failing")));
        // Both a checked IOException and an Error pass through unwrapped.
        assertThrows(IOException.class, () -> FutureUtil.getInterruptible(CompletableFuture.failedFuture(new IOException())));
        assertThrows(InternalError.class, () -> FutureUtil.getInterruptible(CompletableFuture.failedFuture(new InternalError())));

        ExecutorService single = Executors.newSingleThreadExecutor();
        try {
            // The sleeping task fills the executor's only thread, so the next task waits in the
            // queue.
            CompletableFuture<Void> running = FutureUtil.runAsyncCancelable(() -> ThreadUtil.sleepDebug(10000, true), single);
            CompletableFuture<Void> queued = FutureUtil.runAsyncCancelable(() -> { }, single);
            // The queued task has not started, so cancel succeeds, and join then throws
            // CancellationException.
            assertTrue(queued.cancel(false));
            assertTrue(queued.isCancelled());
            assertThrows(CancellationException.class, queued::join);
            // cancel(true) on the running task succeeds, and getCancelable then reports the
            // cancellation. shutdownNow in the finally block stops the sleeping thread.
            assertTrue(running.cancel(true));
            assertThrows(CancellationException.class, () -> FutureUtil.getCancelable(running));
        } finally {
            single.shutdownNow();
        }
    }
}
