/*
 * A function from In to Out whose invoke may throw any checked exception.
 */
package com.nortetix.shared;

@FunctionalInterface
public interface TaskThrowable<In, Out> {
    Out invoke(In in) throws Exception;
}
