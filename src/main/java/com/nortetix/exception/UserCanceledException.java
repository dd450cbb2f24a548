/*
 * A checked exception that adds nothing to Exception but its message constructor.
 */
package com.nortetix.exception;

public class UserCanceledException extends Exception {
    public UserCanceledException(String message) {
        super(message);
    }
}
