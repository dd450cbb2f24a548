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
        long now = System.currentTimeMillis();
        sequencer.appendNew("a", now + 200, () -> { ran.add("a"); done.countDown(); });
        sequencer.appendNew("b", now + 300, () -> { ran.add("b"); done.countDown(); });
        sequencer.appendNew("c", now + 400, () -> { ran.add("c"); done.countDown(); });
        sequencer.remove("c");
        sequencer.appendNew("c", now + 450, () -> { ran.add("c"); done.countDown(); });
        sequencer.appendNew("a", now + 700, () -> { ran.add("a2"); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("b", "c", "a2"), ran);
    }
}
