/*
 * Checks Retry.doTask. The task receives the attempt number and the maximum. Failures of the
 * expected type are retried until the attempts run out, and then the last one is thrown. Any other
 * unchecked exception ends the run at once, and any other checked exception comes out wrapped in a
 * RuntimeException.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RetryTest {
    @Test
    void retriesTheExpectedFailuresOnly() throws Exception {
        List<Integer> attempts = new ArrayList<>();
        // Attempts 1 and 2 fail and attempt 3 succeeds, so the list records 1, 2 and 3.
        assertEquals("ok", new Retry("flaky").doTask(3, 1, IOException.class, (n, max) -> {
            attempts.add(n);
            if (n < max) throw new IOException("try " + n);
            return "ok";
        }));
        assertEquals(List.of(1, 2, 3), attempts);
        // Both attempts fail, and the exception from the last one, "try 2", is rethrown.
        IOException last = assertThrows(IOException.class, () -> new Retry().doTask(2, 1, IOException.class, (n, max) -> {
            throw new IOException("try " + n);
        }));
        assertEquals("try 2", last.getMessage());
        attempts.clear();
        // An IllegalStateException is not the expected type, so it is not retried and only attempt
        // 1 runs.
        assertThrows(IllegalStateException.class, () -> new Retry().doTask(3, 1, IOException.class, (n, max) -> {
            attempts.add(n);
            throw new IllegalStateException();
        }));
        assertEquals(List.of(1), attempts);
        // SQLException is checked but not the expected type, so it ends up as the cause of a
        // RuntimeException.
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> new Retry().doTask(3, 1, IOException.class, (n, max) -> {
            throw new SQLException();
        }));
        assertTrue(wrapped.getCause() instanceof SQLException);
    }
}
