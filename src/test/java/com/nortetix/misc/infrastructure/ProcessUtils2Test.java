/*
 * Checks that ProcessUtils2.getCurrentProcessId matches the id that ProcessHandle gives for this
 * JVM.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProcessUtils2Test {
    @Test
    void readsTheProcessId() {
        assertEquals(ProcessHandle.current().pid(), ProcessUtils2.getCurrentProcessId());
    }
}
