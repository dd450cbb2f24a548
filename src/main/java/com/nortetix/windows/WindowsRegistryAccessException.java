/*
 * A checked exception holding just a message, with no extra state.
 */
package com.nortetix.windows;

public class WindowsRegistryAccessException extends Exception {
    public WindowsRegistryAccessException(String message) {
        super(message);
    }
}
