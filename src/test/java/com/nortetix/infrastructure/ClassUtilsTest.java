/*
 * Checks resource lookup beside a class, and locating and listing the class path of a class loaded
 * by a directory class loader. The second test copies one compiled class into a jar in a temp
 * directory, loads it through a loader over that directory, and expects the jar URL, a listing of
 * the loader's paths, and no warning logged by ClassUtils.
 */
package com.nortetix.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.misc.infrastructure.DirectoryClassLoader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassUtilsTest {
    @Test
    void findsResourcesBesideAClass() {
        assertTrue(ClassUtils.getResource(LogUtils.class, "LevelNames.txt").isPresent());
        assertFalse(ClassUtils.getResourceAsStream(LogUtils.class, "Missing.txt").isPresent());
        assertThrows(RuntimeException.class, () -> ClassUtils.getResourceAsStreamOrThrow(LogUtils.class, "Missing.txt"));
    }

    @Test
    void locatesAndListsTheJarOfAClassFromADirectoryClassLoader(@TempDir Path dir) throws Exception {
        String entry = "com/nortetix/misc/infrastructure/ProcessUtils2.class";
        Path jar = dir.resolve("lib.jar");
        // The class bytes are read from the test's own class path and written as the jar's single
        // entry.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); InputStream in = ClassUtils.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        List<LogRecord> warnings = new ArrayList<>();
        // Collects only WARNING records sent to the ClassUtils logger; the finally block removes
        // it so later tests see no extra handler.
        Handler collect = new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) warnings.add(record);
            }
        };
        Logger.getLogger(ClassUtils.class.getName()).addHandler(collect);
        try (DirectoryClassLoader loader = new DirectoryClassLoader(null, dir.toFile())) {
            Class<?> copy = loader.loadClass("com.nortetix.misc.infrastructure.ProcessUtils2");
            // The expected location is the jar file itself, not the entry inside it.
            assertEquals(jar.toUri().toURL(), ClassUtils.urlForClass(copy));
            // The listing is a header naming the loader class, then the jar URL, then the
            // directory URL, one per line.
            assertEquals("=== ClassLoader " + DirectoryClassLoader.class.getName() + " ===\n" + jar.toUri().toURL() + "\n" + dir.toUri().toURL(),
                    ClassUtils.dumpAllClassPaths(loader));
            assertEquals(List.of(), warnings, "the internal loaders are read without a warning");
        } finally {
            Logger.getLogger(ClassUtils.class.getName()).removeHandler(collect);
        }
        // Since Java 9 the application class loader is no URLClassLoader
        assertThrows(ClassNotFoundException.class, () -> ClassUtils.urlForClass(ClassUtils.class));
    }
}
