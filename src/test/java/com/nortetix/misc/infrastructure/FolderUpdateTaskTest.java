/*
 * Checks that FolderUpdateTask, run on its own thread, refreshes the modification time of a file
 * in a nested folder and stops when interrupted.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderUpdateTaskTest {
    @Test
    void touchesTheWholeTreeUntilInterrupted(@TempDir Path dir) throws Exception {
        File file = Files.createFile(Files.createDirectory(dir.resolve("a")).resolve("b.txt")).toFile();
        // A time of 1000 ms after the epoch makes any refresh easy to see.
        assertTrue(file.setLastModified(1000));
        Thread thread = new Thread(new FolderUpdateTask(dir.toFile(), 10));
        thread.start();
        // Polls every 10 ms, for up to 5 seconds, until the time changes.
        for (int n = 0; n < 500 && file.lastModified() == 1000; n++) {
            Thread.sleep(10);
        }
        thread.interrupt();
        thread.join(5000);
        assertTrue(file.lastModified() > System.currentTimeMillis() - 60000);
        assertFalse(thread.isAlive());
    }
}
