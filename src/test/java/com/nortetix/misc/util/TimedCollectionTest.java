/*
 * Checks TimedCollection, which wraps a delegate collection. Once triggerTime ms have passed since
 * an element's last add, it calls onTrigger for that element on a separate thread. recording
 * subclasses it to log each trigger and count down a latch, so the tests can wait for triggers and
 * check their order.
 */
package com.nortetix.misc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedCollectionTest {
    /** A TimedCollection that records each element it triggers and counts down done. */
    private static TimedCollection<String> recording(Collection<String> delegate, long triggerTime, List<String> triggered, CountDownLatch done) {
        // onTrigger runs on the trigger thread, which is why callers pass a CopyOnWriteArrayList.
        return new TimedCollection<String>(delegate, triggerTime) {
            @Override
            public void onTrigger(String element) {
                triggered.add(element);
                done.countDown();
            }
        };
    }

    @Test
    void elementsTriggerAfterTheirLastAdd() throws Exception {
        List<String> triggered = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // The HashSet delegate keeps re-added elements single, so size stays 3.
        TimedCollection<String> items = recording(new HashSet<>(), 300, triggered, done);
        items.add("x");
        items.add("y");
        items.add("z");
        // z keeps its first add and is due at about 300 ms. x and y are re-added after this pause
        // and fall due about 350 ms, in the order they were re-added.
        Thread.sleep(50);
        items.add("x");
        items.addAll(List.of("y"));
        assertEquals(3, items.size());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The list is copied before comparing.
        assertEquals(List.of("z", "x", "y"), new ArrayList<>(triggered));
    }

    @Test
    void triggersNoElementRemovedThroughItsIteratorAndKeepsNoProgramRunning() throws Exception {
        List<String> triggered = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // An ArrayList delegate keeps elements in order.
        TimedCollection<String> items = recording(new ArrayList<>(), 100, triggered, done);
        items.addAll(List.of("x", "y"));
        // removeIf removes through the iterator, and x must then never trigger.
        items.removeIf("x"::equals);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Had x triggered as well, it would show up in the list next to y.
        assertEquals(List.of("y"), triggered);
        // Any trigger thread must be a daemon so it cannot keep the JVM running. If no such thread
        // exists, allMatch on the empty stream is true.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TimedCollection trigger thread")).allMatch(Thread::isDaemon));
    }
}
