/*
 * Checks that ThreadDumpUtil.dumpThreadStackTrace lists the calling thread with its state, its
 * name and its stack frames.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThreadDumpUtilTest {
    @Test
    void dumpsTheThreadsWithTheirStacks() {
        String dump = ThreadDumpUtil.dumpThreadStackTrace();
        assertTrue(dump.contains(" / state: RUNNABLE / name: " + Thread.currentThread().getName() + "\n"), dump);
        // Only the start of the frame is matched, so the line number can change freely.
        assertTrue(dump.contains("/" + ThreadDumpUtilTest.class.getName() + ".dumpsTheThreadsWithTheirStacks(ThreadDumpUtilTest.java:"), dump);
    }
}
