/*
 * Checks that IpAddressMonitor keeps a daemon thread alive while listeners remain and reports no
 * change for a steady address, and that a child JVM unable to resolve host names waits between
 * failed looks.
 */
package com.nortetix.misc.net;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpAddressMonitorTest {
    /**
     * Finds a live thread by name among all the threads the JVM knows.
     */
    private static Optional<Thread> monitorThread() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("IpAddressMonitor") && t.isAlive()).findFirst();
    }

    @Test
    void watchesWhileSomeoneListensAndReportsNoChangeOfAStableAddress() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        IpAddressListener listener = (previous, current) -> changes.incrementAndGet();
        IpAddressListener other = (previous, current) -> changes.incrementAndGet();
        IpAddressMonitor monitor = new IpAddressMonitor(10);
        monitor.addListener(listener);
        monitor.addListener(other);
        Thread thread = monitorThread().orElseThrow();
        assertTrue(thread.isDaemon());
        Thread.sleep(100);
        assertEquals(0, changes.get(), "the first address and an unchanged one are not changes");
        // With one listener left the thread keeps running; removing the last one lets it end
        // within the 2 s join.
        monitor.removeListener(listener);
        assertTrue(thread.isAlive());
        monitor.removeListener(other);
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    void waitsBetweenLooksWhenTheHostNameCannotBeResolved(@TempDir Path dir) throws Exception {
        Path hosts = Files.createFile(dir.resolve("hosts")), log = dir.resolve("log");
        // The child JVM runs main below with jdk.net.hosts.file set to an empty file, so host name
        // lookups fail; its output and errors go to the log.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djdk.net.hosts.file=" + hosts,
                "-cp", System.getProperty("java.class.path"), IpAddressMonitorTest.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        assertEquals(0, child.waitFor());
        long warnings = Files.readAllLines(log).stream().filter(line -> line.contains("Could not detect local IP address")).count();
        // A one-second run with a look every 200 ms gives about five warnings, so a count from 1
        // to 9 shows it neither stayed silent nor retried without pause.
        assertTrue(warnings > 0 && warnings < 10, warnings + " warnings");
    }

    /** Watches for a second with a look every 200 ms; the test above runs it with a hosts file that names no host. */
    public static void main(String[] args) throws Exception {
        new IpAddressMonitor(200).addListener((previous, current) -> { });
        // The monitor thread is a daemon, so this sleep is what keeps the child JVM alive for the
        // second.
        Thread.sleep(1000);
    }
}
