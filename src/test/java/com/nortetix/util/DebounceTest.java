/*
 * Checks Debounce, which passes on only the last value posted in a burst. It waits for the event
 * delay to pass without new posts, unless the maximum total delay comes first. flush delivers the
 * pending value at once, and concurrent posts must start only one timer.
 */
package com.nortetix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DebounceTest {
    @Test
    void passesOnTheLastValueOfABurst() throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        Debounce<Integer> debounce = new Debounce<>(200, -1, got::add);
        for (int n = 1; n <= 5; n++) {
            debounce.post(n);
        }
        // flush delivers 5 at once. Values 1 to 4 were replaced before delivery.
        debounce.flush();
        assertEquals(List.of(5), got);
        debounce.post(6);
        debounce.post(7);
        // The loop polls for up to 5 s until the 7 arrives, and 6 is replaced by 7 before
        // delivery.
        for (int n = 0; n < 500 && got.size() < 2; n++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(5, 7), got);

        // With a 60 s event delay and a 50 ms maximum, 8 arrives after about 50 ms.
        Debounce<Integer> capped = new Debounce<>(60000, 50, got::add);
        capped.post(8);
        for (int n = 0; n < 500 && got.size() < 3; n++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(5, 7, 8), got, "the maximum total delay wins over a long event delay");
        // A negative event delay is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Debounce<String>(-1, -1, s -> { }));
    }

    @Test
    void startsOneTimerForPostsAtTheSameTime() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Many short trials make it likely that two posts really meet at the same moment.
        int bursts = 500;
        for (int n = 0; n < bursts; n++) {
            Debounce<Integer> debounce = new Debounce<>(1000, -1, v -> calls.incrementAndGet());
            // The barrier lets both threads go together, so their posts race.
            CyclicBarrier together = new CyclicBarrier(2);
            Thread other = new Thread(() -> {
                try {
                    together.await();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                debounce.post(1);
            });
            other.start();
            together.await();
            // The two posts form one burst and must lead to a single call, so the total must equal
            // the number of bursts.
            debounce.post(2);
            other.join();
        }
        for (int n = 0; n < 1000 && calls.get() < bursts; n++) {
            Thread.sleep(10);
        }
        // The extra wait gives a second timer from the same burst time to fire and push the count
        // over.
        Thread.sleep(300);
        assertEquals(bursts, calls.get());
    }
}
