package com.nortetix.shared;

/** A task for {@link Retry}: attemptNumber counts from 1 up to maxTries. */
public interface CallableWithRetry<T> {
    /**
     * attemptNumber equals maxTries on the last attempt, so a task can tell that attempt apart.
     */
    T call(int attemptNumber, int maxTries) throws Exception;
}
