package com.nortetix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class DebounceTest {
    @Test
    void passesOnTheLastValueOfABurst() throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        Debounce<Integer> debounce = new Debounce<>(200, -1, got::add);
        for (int n = 1; n <= 5; n++) {
            debounce.post(n);
        }
        debounce.flush();
        assertEquals(List.of(5), got);
        debounce.post(6);
        debounce.post(7);
        for (int n = 0; n < 500 && got.size() < 2; n++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(5, 7), got);

        Debounce<Integer> capped = new Debounce<>(60000, 50, got::add);
        capped.post(8);
        for (int n = 0; n < 500 && got.size() < 3; n++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(5, 7, 8), got, "the maximum total delay wins over a long event delay");
        assertThrows(IllegalArgumentException.class, () -> new Debounce<String>(-1, -1, s -> { }));
    }
}
