/*
 * Unchecked exception with no message or cause of its own.
 */
package com.nortetix.shared;

public class NoSuchException extends RuntimeException {
}
