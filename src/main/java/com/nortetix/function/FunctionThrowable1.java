package com.nortetix.function;

/**
 * Allows a function to be constructed with a throws clause. This class can be helpful if an operation proposed in
 * a {@link java.util.function.Function} throws a checked exception.
 *
 */
public interface FunctionThrowable1<In,Out, E1 extends Throwable> {
    /**
     * Only E1 and unchecked throwables can escape, so callers handle just that type.
     */
    Out apply(In input) throws E1; // Single Throwable type
}
