/*
 * Checks that SerializeUtils round-trips an object graph with and without gzip, makes deep copies,
 * and reports an object that cannot be serialized.
 */
package com.nortetix.misc.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SerializeUtilsTest {
    @Test
    void serializesWithAndWithoutGzipAndCopiesDeeply() throws Exception {
        List<Object> original = new ArrayList<>(List.of("a", 1, new ArrayList<>(List.of(2.5))));
        byte[] gzipped = SerializeUtils.serialize(original, true);
        // The bytes start with the gzip magic number 0x1f 0x8b.
        assertEquals((byte) 0x1f, gzipped[0]);
        assertEquals((byte) 0x8b, gzipped[1]);
        assertEquals(original, SerializeUtils.deserialize(gzipped, true));
        assertEquals(original, SerializeUtils.deserialize(SerializeUtils.serialize(original, false), false));
        List<Object> copy = SerializeUtils.deepCopy(original);
        assertEquals(original, copy);
        // The nested list is a new object, not shared with the original.
        assertNotSame(original.get(2), copy.get(2));
        // The NotSerializableException arrives wrapped in a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> SerializeUtils.deepCopy(List.of(new Object())));
        assertInstanceOf(NotSerializableException.class, e.getCause());
    }
}
