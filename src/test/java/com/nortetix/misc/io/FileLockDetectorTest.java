/*
 * Checks that FileLockDetector succeeds on a file that stays unchanged over the wait, fails when
 * the file grows during the wait, and rejects a missing file.
 */
package com.nortetix.misc.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLockDetectorTest {
    @Test
    void locksAFileThatIsNotBeingWritten(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("upload.dat"), "part one").toFile();
        FileLockDetector detector = new FileLockDetector(file);
        // Nothing writes the file during the 50 ms wait, so this succeeds.
        assertTrue(detector.obtain(50));
        assertTrue(detector.obtain());
        detector.release();
        // Releasing twice raises no error.
        detector.release();

        // Appends 50 ms in, well inside the 400 ms wait below.
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(50);
                Files.writeString(file.toPath(), ", part two", StandardOpenOption.APPEND);
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        assertFalse(detector.obtain(400), "the file grew while waiting");
        writer.join();
        // Once the writer has finished, an immediate obtain succeeds again.
        assertTrue(detector.obtain());
        detector.release();
        assertThrows(FileNotFoundException.class, () -> new FileLockDetector(new File(dir.toFile(), "missing")).obtain());
    }
}
