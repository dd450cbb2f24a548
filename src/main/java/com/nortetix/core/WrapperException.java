package com.nortetix.core;

/** An unchecked wrapper around a checked exception; ExceptionUtils.unwrapException takes its cause. */
public class WrapperException extends RuntimeException {
    /**
     * getMessage() is the cause's toString(), as Throwable(Throwable) sets it.
     */
    public WrapperException(Throwable cause) {
        super(cause);
    }
}
