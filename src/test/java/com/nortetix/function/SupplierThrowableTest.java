/*
 * Checks functional interfaces whose lambdas may throw checked exceptions: the supplier works with
 * CompletableFuture and wraps a checked failure when called directly, and the function variants
 * either apply normally or rethrow.
 */
package com.nortetix.function;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

class SupplierThrowableTest {
    @Test
    void checkedExceptionsPassThroughAsCompletionException() throws Exception {
        SupplierThrowable<String> ok = () -> "done";
        // supplyAsync takes a standard Supplier, so the interface must be usable as one.
        assertEquals("done", CompletableFuture.supplyAsync(ok).get());
        SupplierThrowable<String> failing = () -> { throw new IOException("disk"); };
        // The IOException arrives as the cause and keeps its message.
        CompletionException e = assertThrows(CompletionException.class, failing::get);
        assertEquals("disk", e.getCause().getMessage());
        FunctionThrowable<String, Integer> length = s -> s.length();
        FunctionThrowable1<String, Integer, IOException> parse = s -> { throw new IOException(s); };
        assertEquals(4, length.apply("four"));
        // The typed variant declares IOException, so the lambda's exception surfaces unchanged.
        assertThrows(IOException.class, () -> parse.apply("x"));
    }
}
