/*
 * Helpers for running work on executors and waiting for results. runAsyncCancelable wraps a
 * submitted Runnable in a CompletableFuture whose cancel also cancels the executor's Future.
 * getInterruptible and getCancelable wait on a future and rethrow the task's own exception in
 * place of the ExecutionException or CompletionException wrapper, after passing it to
 * ExceptionCoreUtils.appendCurrentStackTrace. Unchecked casts let that exception leave under
 * whatever checked types the caller's type parameters name.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FutureUtil {
    public static CompletableFuture<Void> runAsyncCancelable(Runnable task, String threadName) {
        // Builds a fresh pool for each call, using MyThreadFactory and the given thread name.
        ExecutorService worker = Executors.newCachedThreadPool(new MyThreadFactory(threadName));

        try {
            return FutureUtil.runAsyncCancelable(task, worker);
        } finally {
            // Runs after the task is submitted, so the pool finishes that task but takes no new
            // ones, and its thread can end afterward.
            worker.shutdown();
        }
    }

    public static CompletableFuture<Void> runAsyncCancelable(Runnable task, ExecutorService executorService) {
        // One-slot holder so the anonymous cancel can reach the Future, which is known only after
        // submit; it is set before the result is returned.
        Future<?>[] futureArray = new Future<?>[1];
        CompletableFuture<Void> result = new CompletableFuture<Void>(){
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // The non-short-circuit & makes both cancels run; the result is true only if both
                // succeed.
                return super.cancel(mayInterruptIfRunning) & futureArray[0].cancel(mayInterruptIfRunning);
            }
        };

        futureArray[0] = executorService.submit(() -> {
            try {
                task.run();
                // Any Throwable, Errors included, completes the result exceptionally instead of
                // staying inside the executor's Future.
                result.complete(null);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });

        return result;
    }


    /**
     * Callable subtypes that only declare up to five checked exception types; passed to
     * getInterruptible, they make those types its E parameters.
     */
    public static abstract class Callable1<T, E1 extends Exception> implements Callable<T> {
        public abstract T call() throws E1;
    }

    public static abstract class Callable2<T, E1 extends Exception, E2 extends Exception> implements Callable<T> {
        public abstract T call() throws E1, E2;
    }

    public static abstract class Callable3<T, E1 extends Exception, E2 extends Exception, E3 extends Exception> implements Callable<T> {
        public abstract T call() throws E1, E2, E3;
    }

    public static abstract class Callable4<T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception> implements Callable<T> {
        public abstract T call() throws E1, E2, E3, E4;
    }

    public static abstract class Callable5<T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception, E5 extends Exception> implements Callable<T> {
        public abstract T call() throws E1, E2, E3, E4, E5;
    }

    /**
     * The callable argument only fixes E1 for the throws clause; the wait itself is done by the
     * single-argument form.
     */
    public static <T, E1 extends Exception> T getInterruptible(Future<T> future, Callable1<T, E1> callable) throws InterruptedException, E1 {
        return getInterruptible(future);
    }

    public static <T, E1 extends Exception, E2 extends Exception> T getInterruptible(Future<T> future, Callable2<T, E1, E2> callable) throws InterruptedException, E1, E2 {
        return getInterruptible(future);
    }

    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception> T getInterruptible(Future<T> future, Callable3<T, E1, E2, E3> callable) throws InterruptedException, E1, E2, E3 {
        return getInterruptible(future);
    }

    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception> T getInterruptible(Future<T> future, Callable4<T, E1, E2, E3, E4> callable) throws InterruptedException, E1, E2, E3, E4 {
        return getInterruptible(future);
    }

    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception, E5 extends Exception> T getInterruptible(Future<T> future, Callable5<T, E1, E2, E3, E4, E5> callable) throws InterruptedException, E1, E2, E3, E4, E5 {
        return getInterruptible(future);
    }

    /**
     * E1 is inferred at the call site, so any checked exception the task threw can escape here
     * even when E1 does not name it.
     */
    public static <T, E1 extends Exception> T getInterruptible(Future<T> future) throws InterruptedException, E1 {
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw((E1)e);
        } catch (ExecutionException e) {
            // Errors are rethrown as Errors, and any other cause leaves unwrapped. A
            // CancellationException from get is unchecked and passes through untouched.
            Throwable toThrow = e.getCause();

            ExceptionCoreUtils.appendCurrentStackTrace(toThrow);

            if (toThrow instanceof Error) {
                throw (Error) toThrow;
            }
            throw((E1)(Exception)toThrow);
        }
    }

    public static <T, E1 extends Exception> T getCancelable(CompletableFuture<T> future) throws CancellationException, E1 {
        try {
            return future.join();
        } catch (CompletionException e) {
            // A CompletionException with no cause, or with a non-Exception cause such as an Error,
            // is rethrown still wrapped. A CancellationException from join is not caught and
            // passes straight out.
            Throwable toThrow = e.getCause();

            if (toThrow instanceof Exception) {
                ExceptionCoreUtils.appendCurrentStackTrace(toThrow);

                throw ((E1)(Exception)toThrow);
            } else {
                throw(e);
            }
        }
    }
}
