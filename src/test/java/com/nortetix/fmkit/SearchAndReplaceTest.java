/*
 * Checks that addWindowsVersionInfo writes a version in place into the FileVersion placeholder of
 * a Windows binary, padding the rest with zero bytes. A file without the key is left untouched,
 * and a version too long for the placeholder is refused without changing the file.
 */
package com.nortetix.fmkit;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchAndReplaceTest {
    @Test
    void writesTheVersionIntoTheFileVersionString(@TempDir Path dir) throws Exception {
        // A version resource's String: wLength, wValueLength, wType, the key with its NUL, padding to 4 bytes, the value
        ByteArrayOutputStream dll = new ByteArrayOutputStream();
        dll.write(new byte[]{'M', 'Z', 0, 0, 60, 0, 11, 0, 1, 0});
        // Thirteen UTF-16 characters take 26 bytes, so the value starts at byte 36.
        dll.write("FileVersion\0\0".getBytes(UTF_16LE));
        // The placeholder value is eleven characters, or 22 bytes.
        dll.write("9.9.9.9999\0".getBytes(UTF_16LE));
        dll.write("end".getBytes());
        byte[] before = dll.toByteArray();
        Path file = Files.write(dir.resolve("plugin.fmx"), before);
        SearchAndReplace.addWindowsVersionInfo(file.toFile(), "2.5.1");
        byte[] after = Files.readAllBytes(file);
        int value = 10 + 26;
        assertArrayEquals(Arrays.copyOf(before, value), Arrays.copyOf(after, value));
        assertEquals("2.5.1", new String(after, value, 10, UTF_16LE));
        // "2.5.1" fills 10 of the 22 bytes and the other 12 become zeros, so the file keeps its
        // length.
        assertArrayEquals(new byte[12], Arrays.copyOfRange(after, value + 10, value + 22));
        assertEquals("end", new String(after, value + 22, after.length - value - 22));

        Path other = Files.write(dir.resolve("other.dll"), "no key here".getBytes());
        SearchAndReplace.addWindowsVersionInfo(other.toFile(), "2.5.1");
        assertEquals("no key here", Files.readString(other));

        // the placeholder holds eleven characters; a longer name would overwrite what follows it
        assertThrows(IllegalArgumentException.class, () -> SearchAndReplace.addWindowsVersionInfo(file.toFile(), "2.5.1 build 7"));
        // The refused call left the bytes after the placeholder where they were.
        assertEquals("end", new String(Files.readAllBytes(file), value + 22, 3));
    }
}
