/*
 * Runs JavaVersionCheck.main on a folder and on a jar that hold a compiled class, and checks the
 * printed line of version, class name and location, with -class and -max narrowing the output.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaVersionCheckTest {
    /**
     * Captures what main prints, and the finally block restores System.out even when main throws.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            JavaVersionCheck.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void listsTheClassVersionsOfAFolderAndAJar(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectory(dir.resolve("classes"));
        Path classFile = folder.resolve("JavaVersionCheck.class");
        Files.copy(JavaVersionCheck.class.getResourceAsStream("JavaVersionCheck.class"), classFile);
        Path jar = dir.resolve("lib.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The jar entry reuses the same class bytes under another name, which is printed as
            // a/B without the .class suffix.
            out.putNextEntry(new JarEntry("a/B.class"));
            out.write(Files.readAllBytes(classFile));
        }
        assertEquals("61.0 JavaVersionCheck " + classFile + "\n", run(folder.toString()));
        assertEquals("61.0 a/B " + jar + "\n", run("-class", "B", jar.toString()));
        // A class at version 61 is not listed when the maximum is 61, so neither the folder nor
        // the jar prints anything.
        assertEquals("", run("-max", "61", folder.toString(), jar.toString()));
        assertEquals("", run("-class", "C", jar.toString()));
    }
}
