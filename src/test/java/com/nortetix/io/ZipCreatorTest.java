/*
 * Checks ZipCreator and ZipExtractor. ZipCreator zips a folder to a file or into a given
 * ZipOutputStream, with a file filter, an optional top folder and a size limit. ZipExtractor
 * extracts into a folder, optionally without the top folder, and refuses entry names that lead out
 * of it. Archive contents are compared by their sorted entry names.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipCreatorTest {
    /**
     * JUnit puts a new temporary folder in this field for each test.
     */
    @TempDir
    Path dir;

    private static List<String> names(byte[] zip) throws IOException {
        List<String> result = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                result.add(e.getName());
            }
        }
        // Sorted so that the result does not depend on the order in which folders are listed.
        result.sort(null);
        return result;
    }

    private static byte[] zip(ZipCreator creator, File source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so the bytes are taken only after it.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            creator.createZip(source, out);
        }
        return bytes.toByteArray();
    }

    @Test
    void zipsAFolderAndExtractsItAgain() throws IOException {
        Path source = dir.resolve("src");
        Files.createDirectories(source.resolve("sub"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("sub/b.txt"), "beta");
        // Neither out nor out/new exists yet, so createZip has to create them.
        File zipFile = dir.resolve("out/new/x.zip").toFile();
        new ZipCreator().createZip(source.toFile(), zipFile);
        // Entry names start with the source folder's own name, and folders get their own entries
        // ending in "/".
        assertEquals(List.of("src/", "src/a.txt", "src/sub/", "src/sub/b.txt"), names(Files.readAllBytes(zipFile.toPath())));

        File target = dir.resolve("target").toFile();
        File[] top = new ZipExtractor().extractZip(new ZipInputStream(Files.newInputStream(zipFile.toPath())), target);
        // Only the top-level item created in the target is returned.
        assertArrayEquals(new File[]{new File(target, "src")}, top);
        assertEquals("beta", Files.readString(target.toPath().resolve("src/sub/b.txt")));
        File flat = dir.resolve("flat").toFile();
        new ZipExtractor().extractZip(new ZipInputStream(Files.newInputStream(zipFile.toPath())), flat, true);
        // With true the top folder is dropped, so a.txt lands directly in flat.
        assertEquals("alpha", Files.readString(flat.toPath().resolve("a.txt")));
    }

    @Test
    void optionsLimitsAndUnsafeEntries() throws IOException {
        Path source = Files.createDirectories(dir.resolve("src"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("b.log"), "0123456789");
        ZipCreator creator = new ZipCreator();
        creator.setFilter(f -> !f.getName().endsWith(".log"));
        // With false the source folder's name is left out of the entry names, and the filter drops
        // b.log.
        creator.createZip(source.toFile(), dir.resolve("flat.zip").toFile(), false);
        assertEquals(List.of("a.txt"), names(Files.readAllBytes(dir.resolve("flat.zip"))));
        ZipCreator small = new ZipCreator();
        small.setMaximumZipSize(8);
        // With a limit of 8 bytes, zipping this folder fails with ZipException.
        assertThrows(ZipException.class, () -> zip(small, source.toFile()));

        ByteArrayOutputStream evil = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(evil)) {
            // An empty entry whose name climbs out of the target folder.
            out.putNextEntry(new ZipEntry("../evil.txt"));
        }
        // Extracting it is refused with an IOException.
        assertThrows(IOException.class, () -> new ZipExtractor().extractZip(
                new ZipInputStream(new ByteArrayInputStream(evil.toByteArray())), dir.resolve("x").toFile()));
    }

    @Test
    void relativeSourcesAndSourcesUnderTheRoot() throws IOException {
        // A relative file is stored under its own name, with no folders from the working
        // directory; this needs pom.xml in the folder the tests run from.
        assertEquals(List.of("pom.xml"), names(zip(new ZipCreator(), new File("pom.xml"))));
        Path underRoot = dir.getParent();
        // Runs only when the temp folder's parent sits directly under a file system root, where
        // entry names must not begin with the root.
        assumeTrue(underRoot.getParent() != null && underRoot.getParent().getParent() == null);
        Files.writeString(dir.resolve("a.txt"), "alpha");
        ZipCreator creator = new ZipCreator();
        // Among the parent's contents, only the temp folder and what lies inside it are kept.
        creator.setFilter(f -> f.toPath().startsWith(dir));
        String top = underRoot.getFileName() + "/";
        // Names are relative to the root: the parent's folder name, then the temp folder, then its
        // file.
        assertEquals(List.of(top, top + dir.getFileName() + "/", top + dir.getFileName() + "/a.txt"), names(zip(creator, underRoot.toFile())));
    }
}
