/*
 * Checks that ChunkedSpliterator streams every item of a paged source in order, both sequentially
 * and in parallel. It fetches each next chunk with the token that the previous chunk returned.
 */
package com.nortetix.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class ChunkedSpliteratorTest {
    /** Fetches the chunk starting at the token (null: 0) of three items, up to 30 items. */
    private static ChunkedSpliterator<Integer> numbers() {
        return new ChunkedSpliterator<>(token -> {
            int from = token == null ? 0 : (Integer) token;
            List<Integer> items = IntStream.range(from, from + 3).boxed().collect(Collectors.toList());
            // A null next token ends the stream: tokens run 0, 3, … 27, and from 27 the next
            // start, 30, is not below 30, so ten chunks give items 0 to 29.
            return new ChunkedSpliterator.Chunk<>(items, from + 3 < 30 ? from + 3 : null);
        });
    }

    @Test
    void streamsAllChunksInOrder() {
        List<Integer> expected = IntStream.range(0, 30).boxed().collect(Collectors.toList());
        assertEquals(expected, StreamSupport.stream(numbers(), false).collect(Collectors.toList()));
        assertEquals(expected, StreamSupport.stream(numbers(), true).collect(Collectors.toList()));
        ChunkedSpliterator<Integer> twice = new ChunkedSpliterator<>(token -> new ChunkedSpliterator.Chunk<>(List.of(1, 1), null));
        // distinct collapses the two 1s, so the spliterator does not report its items as distinct.
        assertEquals(List.of(1), StreamSupport.stream(twice, false).distinct().collect(Collectors.toList()));
    }
}
