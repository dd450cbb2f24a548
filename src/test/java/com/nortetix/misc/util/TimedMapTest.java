/*
 * Checks TimedMap, which calls onTrigger for each entry that leaves the map, whether pushed out by
 * the size limit or expired by its timeout.
 */
package com.nortetix.misc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedMapTest {
    @Test
    void entriesExpireAfterTheirTimeout() throws Exception {
        List<String> expired = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        // With these arguments the map holds one entry and expires entries after 500 ms.
        TimedMap<String, Integer> map = new TimedMap<String, Integer>(1, 500) {
            @Override
            protected void onTrigger(String key, Integer value) {
                expired.add(key + "=" + value);
                done.countDown();
            }
        };
        map.put("a", 1);
        map.put("b", 2); // over the size limit: the eldest goes at once
        // The eviction runs inside put, so the entry is recorded without any wait.
        assertEquals(List.of("a=1"), expired);
        assertEquals(2, map.get("b"));
        // The latch of 2 covers a's eviction and b's later expiry.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a=1", "b=2"), expired);
    }

    @Test
    void entriesOfTheGivenMapCanBeRead() {
        // The map wraps an existing map whose entry can be read at once, and its 60 s timeout is
        // far longer than the test.
        TimedMap<String, Integer> map = new TimedMap<>(new HashMap<>(Map.of("k", 1)), 60_000);
        assertEquals(1, map.get("k"));
        map.clear();
    }
}
