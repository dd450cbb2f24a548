/*
 * A checked exception carrying only a message, with no further state.
 */
package com.nortetix.windows;

public class NoSuchRegistryEntryException extends Exception {
    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
