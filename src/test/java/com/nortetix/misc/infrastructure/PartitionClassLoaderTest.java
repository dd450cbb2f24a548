/*
 * Checks that PartitionClassLoader defines its own copy of a class found at its URLs or on the
 * class path, and asks its parent for any class its URLs lack.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.shared.StringUtils;
import java.net.URL;
import org.junit.jupiter.api.Test;

class PartitionClassLoaderTest {
    @Test
    void loadsItsOwnCopyOfTheClassAndTheRestFromItsParent() throws Exception {
        // This is the folder or jar that ThreadDumpUtil was loaded from, so the loader's URLs hold
        // that class.
        URL classes = ThreadDumpUtil.class.getProtectionDomain().getCodeSource().getLocation();
        Class<?> copy = new PartitionClassLoader(new URL[]{classes}).loadClass(ThreadDumpUtil.class.getName());
        assertNotSame(ThreadDumpUtil.class, copy);
        assertEquals(ThreadDumpUtil.class.getName(), copy.getName());
        // its use of StringUtils resolves through the parent loader
        assertTrue(((String) copy.getMethod("dumpThreadStackTrace").invoke(null)).contains("ID: "));
    }

    @Test
    void fallsBackToItsParentForAClassItsUrlsDoNotHold() throws Exception {
        PartitionClassLoader loader = new PartitionClassLoader(new URL[0]);
        assertSame(String.class, loader.loadClass("java.lang.String"));
        // The parent's own Class object comes back, not a second definition.
        assertSame(StringUtils.class, loader.loadClass(StringUtils.class.getName()));
    }

    @Test
    void loadsItsOwnCopyFromTheClassPathWhenGivenNoUrls() throws Exception {
        Class<?> copy = new PartitionClassLoader().loadClass(ThreadDumpUtil.class.getName());
        assertNotSame(ThreadDumpUtil.class, copy);
        assertEquals(ThreadDumpUtil.class.getName(), copy.getName());
    }
}
