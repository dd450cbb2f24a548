/*
 * Checks that DirectoryLister lists a root folder's entries, filters files by visibility and
 * suffix across chosen subfolders, gives relative URLs, and keeps its settings through
 * serialization.
 */
package com.nortetix.misc.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryListerTest {
    /**
     * Turns each entry into its string and sorts in natural order, so the listing order does not
     * matter.
     */
    private static List<String> sorted(List<?> list) {
        List<String> result = new ArrayList<>();
        list.forEach(each -> result.add(each.toString()));
        result.sort(null);
        return result;
    }

    @Test
    void listsFilteredFilesOfTheChosenFolders(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("sub"));
        for (String name : new String[]{"a.txt", "b c.TXT", ".hidden.txt", "d.csv", "sub/e f.txt"}) {
            Files.writeString(dir.resolve(name), name);
        }
        DirectoryLister lister = new DirectoryLister();
        lister.setRootDirectory(dir + "/");
        // Unfiltered, the root's names come back as they are, the hidden file and the subfolder
        // included, without descending into sub.
        assertEquals(List.of(".hidden.txt", "a.txt", "b c.TXT", "d.csv", "sub"), sorted(lister.fileNames()));
        lister.setFilterInvisibles(true);
        lister.setFilterSuffix(".txt");
        lister.setDirList(List.of("", "sub/"));
        // .hidden.txt is dropped, "b c.TXT" passes the ".txt" suffix despite its case, and each
        // description prints its path relative to the root.
        assertEquals(List.of("a.txt", "b c.TXT", "sub/e f.txt"), sorted(lister.fileDescriptions()));
        assertEquals(3, lister.files().size());
        List<String> urls = new ArrayList<>();
        for (Object each : lister.fileDescriptions()) {
            urls.add(((FileDescription) each).relativeUrl());
        }
        urls.sort(null);
        // Spaces in each relative URL are encoded as %20.
        assertEquals(List.of("a.txt", "b%20c.TXT", "sub/e%20f.txt"), urls);

        // The copy goes through serialization and back, and must list the same files with the same
        // suffix.
        DirectoryLister copy = SerializeUtils.deepCopy(lister);
        assertEquals(sorted(lister.fileDescriptions()), sorted(copy.fileDescriptions()));
        assertEquals(".txt", copy.filterSuffix());
    }

    @Test
    void listsASubfolderOfARootWithoutTrailingSeparator(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/a.txt"), "a");
        DirectoryLister lister = new DirectoryLister();
        // Here the root has no trailing separator, unlike the first test, yet "sub/" still
        // resolves under it.
        lister.setRootDirectory(dir.toString());
        lister.setDirList(List.of("sub/"));
        assertEquals(List.of("sub/a.txt"), sorted(lister.fileDescriptions()));
    }
}
