/*
 * A NoSuchFieldException that carries a message and, as its cause, the original lookup failure.
 */
package com.nortetix.shared;

public class ReflectionFieldException extends NoSuchFieldException {
    public ReflectionFieldException(String message, Class<?> whichClass, String fieldName, Object instance, NoSuchFieldException cause) {
        super(message);
        initCause(cause);
    }
}
