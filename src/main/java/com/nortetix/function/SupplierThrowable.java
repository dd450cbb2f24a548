package com.nortetix.function;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * Allows a supplier to be constructed with a throws clause, and converts the checked exception into a
 * CompletionException so it can be used inside a normal {@link java.util.function.Supplier} </p>
 *
 */
@FunctionalInterface
public interface SupplierThrowable<R> extends Supplier<R> {
    /**
     * Any Exception from getThrowable, checked or unchecked, is rethrown wrapped in a
     * CompletionException. Errors pass through unwrapped.
     */
    @Override
    default R get(){
        try{
            return getThrowable();
        }
        catch (Exception ex){
            throw new CompletionException(ex);
        }
    }

    R getThrowable() throws Exception;
}
