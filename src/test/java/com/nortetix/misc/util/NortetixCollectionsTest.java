/*
 * Checks NortetixCollections.sort, which sorts a first list and moves the elements of the other
 * lists to the same positions.
 */
package com.nortetix.misc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class NortetixCollectionsTest {
    @Test
    void sortsListsTogetherByTheFirst() {
        List<String> names = new ArrayList<>(List.of("carol", "alice", "bob"));
        List<Integer> ages = new ArrayList<>(List.of(30, 25, 40));
        // A null comparator means natural order. The pairs carol 30, alice 25 and bob 40 become
        // alice 25, bob 40, carol 30.
        NortetixCollections.sort(null, names, ages);
        assertEquals(List.of("alice", "bob", "carol"), names);
        assertEquals(List.of(25, 40, 30), ages);
        // Names in reverse order run carol, bob, alice, so the ages become 30, 40, 25.
        NortetixCollections.sort(Comparator.reverseOrder(), names, ages);
        assertEquals(List.of(30, 40, 25), ages);
        // Lists of unequal size, here 3 and 1, are rejected.
        assertThrows(IllegalArgumentException.class, () -> NortetixCollections.sort(null, names, List.of(1)));
    }
}
