package com.nortetix.core;

/** An error whose message is meant for the FileMaker user. */
public class FeedbackException extends Exception {
    /**
     * The message is passed to Exception unchanged, so getMessage() returns exactly this text.
     */
    public FeedbackException(String message) {
        super(message);
    }
}
