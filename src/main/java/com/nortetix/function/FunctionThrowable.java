package com.nortetix.function;

/**
 * A FunctionThrowable is just like a {@link java.util.function.Function} but allows checked exceptions to be thrown
 * inside it. This is mainly useful since the standard functional interfaces don't allow lambdas that throw
 * checked exceptions.</p>
 *
 */
@FunctionalInterface
public interface FunctionThrowable<In, Out> {
    /**
     * May throw any Exception, so callers must catch or declare Exception itself.
     */
    Out apply(In input) throws Exception;
}
