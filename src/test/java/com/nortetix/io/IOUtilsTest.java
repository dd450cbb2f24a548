/*
 * Checks stream, folder and process helpers: copying a stream up to a stop sequence, creating,
 * naming and deleting folders and files, and running a command for its output. Each test works in
 * memory or in a JUnit temporary folder.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilsTest {
    @Test
    void copiesUpToTheStopSequenceAndNoFurther() throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream("GET / HTTP/1.1\r\nA: b\r\n\r\nbody".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stop sequence is copied too, and nothing past it is consumed, so "body" is still
        // left in the stream.
        IOUtils.writeInputToOutput(in, out, "\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("GET / HTTP/1.1\r\nA: b\r\n\r\n", out.toString(StandardCharsets.UTF_8));
        assertEquals("body", IOUtils.inputStreamAsString(in));
    }

    @Test
    void foldersAndUniqueNames(@TempDir Path dir) throws IOException {
        File nested = dir.resolve("a/b").toFile();
        IOUtils.ensureDirectoryIsReady(nested);
        assertTrue(nested.isDirectory());
        File plain = Files.writeString(dir.resolve("log.txt"), "x").toFile();
        // An existing plain file cannot be made into a folder, so this throws instead of
        // returning.
        assertThrows(IOException.class, () -> IOUtils.ensureDirectoryIsReady(plain));
        // log.txt already exists, so the next free name puts " 2" before the extension.
        assertEquals("log 2.txt", IOUtils.ensureUniqueFilename(plain, true).getName());
        IOUtils.deleteRecursive(dir.resolve("a").toFile());
        assertFalse(dir.resolve("a").toFile().exists());
    }

    @Test
    void deleteRecursiveLeavesTheFolderALinkPointsTo(@TempDir Path dir) throws IOException {
        Path outside = Files.createDirectory(dir.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "x");
        Path tree = Files.createDirectory(dir.resolve("tree"));
        // The link inside tree points to a folder outside it.
        Files.createSymbolicLink(tree.resolve("link"), outside);
        IOUtils.deleteRecursive(tree.toFile());
        // NOFOLLOW_LINKS checks the tree itself rather than a link target; the link is removed
        // without deleting the folder it points to.
        assertFalse(Files.exists(tree, LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
    }

    @Test
    void shellCommandOutputAndFailure() throws Exception {
        // Standard output of echo comes back as bytes, trailing newline included.
        assertEquals("hi\n", new String(ProcessUtils.doShellCommand(new String[]{"echo", "hi"}, null, null), StandardCharsets.UTF_8));
        ProcessExecutionException e = assertThrows(ProcessExecutionException.class,
                () -> ProcessUtils.doShellCommand(new String[]{"sh", "-c", "echo oops >&2; exit 3"}, null, null));
        // A nonzero exit raises ProcessExecutionException, whose message carries the exit code 3
        // and the text written to standard error.
        assertTrue(e.getMessage().contains("3") && e.getMessage().contains("oops"), e.getMessage());
    }
}
