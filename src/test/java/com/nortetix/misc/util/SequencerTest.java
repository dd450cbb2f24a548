/*
 * Checks Sequencer, which runs keyed tasks at given times. Appending a key again replaces its
 * earlier task, and remove drops a task. The tests cover run order, a task appended just as the
 * worker finishes, and going on after a task throws.
 */
package com.nortetix.misc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SequencerTest {
    @Test
    void runsTasksInTheOrderOfTheirLastAppend() throws Exception {
        Sequencer sequencer = new Sequencer();
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // Due times are relative to this moment: a at 200 ms, b at 300 ms and c at 400 ms.
        long now = System.currentTimeMillis();
        sequencer.appendNew("a", now + 200, () -> { ran.add("a"); done.countDown(); });
        sequencer.appendNew("b", now + 300, () -> { ran.add("b"); done.countDown(); });
        sequencer.appendNew("c", now + 400, () -> { ran.add("c"); done.countDown(); });
        sequencer.remove("c");
        // The removed c is appended again at 450 ms.
        sequencer.appendNew("c", now + 450, () -> { ran.add("c"); done.countDown(); });
        // Appending a again at 700 ms replaces the first a, so only three tasks run and the latch
        // of 3 matches them. Had the first a run too, "a" would appear at the front of the list.
        sequencer.appendNew("a", now + 700, () -> { ran.add("a2"); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("b", "c", "a2"), ran);
    }

    @Test
    void runsATaskAddedWhileTheWorkerEndsAndTheTasksAfterOneThatFails() throws Exception {
        Sequencer sequencer = new Sequencer();
        // Five rounds make it more likely to hit the moment when the worker finds no more work.
        for (int n = 0; n < 5; n++) {
            CountDownLatch done = new CountDownLatch(1);
            // The adder appends "later" from another thread.
            Thread adder = new Thread(() -> sequencer.appendNew("later", 0, done::countDown));
            // The task starts the adder and spins until it is BLOCKED on a monitor. Its append is
            // then still pending when this task returns and the worker checks for more work.
            sequencer.appendNew("now", 0, () -> {
                adder.start();
                while (adder.getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
            });
            assertTrue(done.await(2, TimeUnit.SECONDS), "the task added while the worker ended did not run");
        }
        CountDownLatch done = new CountDownLatch(1);
        // Both tasks are due 100 ms from now. The exception from "bad" must not stop the worker
        // from running "good".
        sequencer.appendNew("bad", System.currentTimeMillis() + 100, () -> { throw new IllegalStateException("broken"); });
        sequencer.appendNew("good", System.currentTimeMillis() + 100, done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS), "the task after a failed one did not run");
    }
}
