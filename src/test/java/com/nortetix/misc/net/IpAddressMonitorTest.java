package com.nortetix.misc.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class IpAddressMonitorTest {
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
        monitor.removeListener(listener);
        assertTrue(thread.isAlive());
        monitor.removeListener(other);
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
