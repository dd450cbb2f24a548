/*
 * Checks that FileCache keys objects by file path and type, adds up the sizes the caller gives,
 * drops an entry once its file's modification time changes, and trims the least recently used
 * entries past its limit.
 */
package com.nortetix.misc.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCacheTest {
    @TempDir
    Path dir;

    /**
     * Writes a file whose content is its own name and returns its path.
     */
    private String file(String name) throws IOException {
        return Files.writeString(dir.resolve(name), name).toString();
    }

    @Test
    void cachesUntilTheFileChanges() throws IOException {
        FileCache cache = new FileCache();
        String path = file("notes");
        assertNull(cache.getCachedObject(path, "TXT"));
        cache.addObjectToCache("notes", path, "TXT", 5);
        cache.addObjectToCache(new int[3], path, "INT", 12);
        assertEquals("notes", cache.getCachedObject(path, "TXT"));
        // The sizes add up: 5 + 12 = 17.
        assertEquals(17, cache.currentCacheSize());
        cache.addObjectToCache("notes, again", path, "TXT", 12);
        assertEquals("notes, again", cache.getCachedObject(path, "TXT"));
        // Replacing the TXT entry swaps its size: 17 - 5 + 12 = 24.
        assertEquals(24, cache.currentCacheSize());

        File f = new File(path);
        // Moving the time back a minute makes the cached TXT entry stale.
        assertTrue(f.setLastModified(f.lastModified() - 60_000));
        assertNull(cache.getCachedObject(path, "TXT"));
        // The stale lookup also removed that entry: 24 - 12 = 12, with only INT left.
        assertEquals(12, cache.currentCacheSize());
        cache.removeCachedObject(path, "INT");
        assertEquals(0, cache.currentCacheSize());
    }

    @Test
    void trimmingDropsTheLeastRecentlyUsedAndKeepsTheNewEntry() throws IOException {
        FileCache cache = new FileCache(100);
        String a = file("a"), b = file("b"), c = file("c"), d = file("d");
        cache.addObjectToCache("A", a, "", 30);
        cache.addObjectToCache("B", b, "", 30);
        cache.addObjectToCache("C", c, "", 30);
        // Reading in the order A, C, B leaves A as the least recently used, then C.
        assertEquals("A", cache.getCachedObject(a, ""));
        assertEquals("C", cache.getCachedObject(c, ""));
        assertEquals("B", cache.getCachedObject(b, ""));
        cache.addObjectToCache("D", d, "", 30);
        // D takes the total to 120, past 100; A and then C are dropped, which leaves B and D at
        // 60.
        assertEquals(60, cache.currentCacheSize());
        assertEquals("D", cache.getCachedObject(d, ""));
        assertEquals("B", cache.getCachedObject(b, ""));
        assertNull(cache.getCachedObject(a, ""));
        assertNull(cache.getCachedObject(c, ""));
        // D was last read before B, so lowering the limit to 40 drops D and keeps B at 30.
        cache.setMaxCacheSize(40);
        assertEquals(30, cache.currentCacheSize());
        assertEquals("B", cache.getCachedObject(b, ""));
    }

    @Test
    void removingAnEntryThatIsNotCachedChangesNothing() throws IOException {
        FileCache cache = new FileCache();
        String path = file("notes");
        cache.addObjectToCache("notes", path, "TXT", 5);
        // Removing a type that was never cached, or an entry already removed, changes nothing.
        cache.removeCachedObject(path, "INT");
        cache.removeCachedObject(path, "TXT");
        cache.removeCachedObject(path, "TXT");
        assertEquals(0, cache.currentCacheSize());
    }
}
