package com.nortetix.misc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedCollectionTest {
    @Test
    void elementsTriggerAfterTheirLastAdd() throws Exception {
        List<String> triggered = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        TimedCollection<String> items = new TimedCollection<String>(new HashSet<>(), 300) {
            @Override
            public void onTrigger(String element) {
                triggered.add(element);
                done.countDown();
            }
        };
        items.add("x");
        items.add("y");
        items.add("z");
        Thread.sleep(50);
        items.add("x");
        items.addAll(List.of("y"));
        assertEquals(3, items.size());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("z", "x", "y"), new ArrayList<>(triggered));
    }

    @Test
    void triggersNoElementRemovedThroughItsIteratorAndKeepsNoProgramRunning() throws Exception {
        List<String> triggered = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        TimedCollection<String> items = new TimedCollection<String>(new ArrayList<>(), 100) {
            @Override
            public void onTrigger(String element) {
                triggered.add(element);
                done.countDown();
            }
        };
        items.addAll(List.of("x", "y"));
        items.removeIf("x"::equals);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("y"), triggered);
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TimedCollection trigger thread")).allMatch(Thread::isDaemon));
    }
}
