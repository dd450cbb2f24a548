/*
 * Checks InputStreamRangeModel, a stream wrapper whose range value follows the bytes read or
 * skipped. It also reports status text, time estimates and change events, and calls a
 * streamFinished hook once the stream completes.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class InputStreamRangeModelTest {
    @Test
    void followsTheReadingOfAStream() throws Exception {
        AtomicInteger finished = new AtomicInteger(), changes = new AtomicInteger();
        // The subclass counts calls to the hook.
        InputStreamRangeModel model = new InputStreamRangeModel(new ByteArrayInputStream(new byte[1000])) {
            @Override
            protected void streamFinished() {
                finished.incrementAndGet();
            }
        };
        model.addChangeListener(e -> changes.incrementAndGet());
        assertEquals(1000, model.getMaximum());
        // For this 1000-byte stream the maximum is 1000 and the extent 10.
        assertEquals(10, model.getExtent());
        assertNull(model.getEstimatedTimeRemaining(), "no estimate before the first read");
        assertEquals(0, model.getBytesPerSecond());

        assertEquals(400, model.read(new byte[400]));
        assertEquals(100, model.skip(100));
        // 400 bytes read plus 100 skipped put the value at 500, half of 1000, so the status begins
        // with "50".
        assertEquals(500, model.getValue());
        assertNotNull(model.getEstimatedTimeRemaining());
        assertTrue(model.getStatusMessage().startsWith("50"), model.getStatusMessage());
        // The value follows only the stream, so setting it by hand has no effect.
        model.setValue(0);
        assertEquals(500, model.getValue());

        assertEquals(500, model.readAllBytes().length);
        model.close();
        // After close the value sits at the maximum and the hook has run once.
        assertEquals(1000, model.getValue());
        assertEquals(1, finished.get());
        assertTrue(model.getStatusMessage().startsWith("100% complete; streamed"), model.getStatusMessage());
        if (!GraphicsEnvironment.isHeadless()) {
            // Flushes the AWT event queue so that change events delivered there are counted; this
            // is skipped when there is no display.
            EventQueue.invokeAndWait(() -> { });
        }
        assertEquals(3, changes.get());
        // Mark is refused, so the stream cannot be rewound behind the value.
        assertFalse(model.markSupported());
    }
}
