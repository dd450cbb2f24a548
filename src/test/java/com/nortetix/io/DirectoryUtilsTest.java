/*
 * Checks that a unique path keeps a free name and otherwise inserts the lowest free number before
 * the first dot, and that listings either count direct entries or recurse with an optional filter.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryUtilsTest {
    @Test
    void uniquePathsAndListings(@TempDir Path dir) throws IOException {
        String path = dir.resolve("report.tar.gz").toString();
        assertEquals(path, DirectoryUtils.uniquePathForPath(path));
        Files.writeString(dir.resolve("report.tar.gz"), "1");
        Files.writeString(dir.resolve("report1.tar.gz"), "2");
        // With report.tar.gz and report1.tar.gz both taken, the number 2 goes before .tar.gz.
        assertEquals(dir.resolve("report2.tar.gz").toString(), DirectoryUtils.uniquePathForPath(path));
        // The bare name gets 1 added, so pom.xml must already exist in the working directory the
        // test runs in.
        assertEquals("pom1.xml", DirectoryUtils.uniquePathForPath("pom.xml"));

        Files.createDirectories(dir.resolve("a/b"));
        Files.writeString(dir.resolve("a/b/deep.gz"), "3");
        Files.writeString(dir.resolve("a/skip.txt"), "4");
        // The direct entries are the two archives and directory a, three in all.
        assertEquals(3, DirectoryUtils.directoryContents(dir.toString()).length);
        File[] found = DirectoryUtils.listRecursive(dir.toFile(), f -> f.getName().endsWith(".gz"));
        // Neither a nor a/b matches the filter, yet deep.gz is found, so the filter does not stop
        // the descent.
        assertEquals(3, found.length);
        assertTrue(java.util.Arrays.asList(found).contains(dir.resolve("a/b/deep.gz").toFile()));
        // With no filter the four files are listed and the directories themselves are not.
        assertEquals(4, DirectoryUtils.listRecursive(dir.toFile(), null).length);
    }
}
