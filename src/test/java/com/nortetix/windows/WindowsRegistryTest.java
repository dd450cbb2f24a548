/*
 * Checks that a value written through WindowsRegistry reads back unchanged, that reading an absent
 * value throws NoSuchRegistryEntryException, and that a second write replaces the first.
 */
package com.nortetix.windows;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Runs against the reg stand-in in stubs/, which the test run puts on the PATH. */
class WindowsRegistryTest {
    @Test
    void writesAndReadsAValue() throws Exception {
        // The random UUID gives each run a fresh key, so the read before any write finds nothing.
        String location = "HKLM\\SOFTWARE\\Nortetix\\Test " + UUID.randomUUID();
        assertThrows(NoSuchRegistryEntryException.class, () -> WindowsRegistry.readRegistry(location, "InstallLocation"));
        WindowsRegistry.writeRegistry(location, "InstallLocation", "C:\\Program Files\\App\\");
        assertEquals("C:\\Program Files\\App\\", WindowsRegistry.readRegistry(location, "InstallLocation"));
        WindowsRegistry.writeRegistry(location, "InstallLocation", "D:\\App");
        assertEquals("D:\\App", WindowsRegistry.readRegistry(location, "InstallLocation"));
    }
}
