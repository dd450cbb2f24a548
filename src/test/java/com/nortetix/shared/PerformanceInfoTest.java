/*
 * Checks PerformanceInfo, which keeps per-action timing samples in static state keyed by action
 * name. The names start with the test name, so other users of that state do not affect the test.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PerformanceInfoTest {
    @Test
    void averagesTheSamplesOfAnAction() {
        PerformanceInfo.addSample("PerformanceInfoTest", 1);
        PerformanceInfo.addSample("PerformanceInfoTest", 2);
        // Two samples of 1 and 2 ms average 1.5, which appears rounded to 2 in both the overall
        // and the moving average, after the count of 2.
        assertEquals("2: 2ms avg overall, 2ms moving avg", PerformanceInfo.getExtraFixedAttributes().get("PerformanceInfoTest"));
        assertEquals("2 ms avg", PerformanceInfo.getExtraRelativeAttributes().get("PerformanceInfoTest"));
        // The supplier overload returns the supplier's value and adds one sample under the given
        // name.
        assertEquals("v", PerformanceInfo.addSample("PerformanceInfoTest timed", () -> "v"));
        assertEquals(1, PerformanceInfo.getAction("PerformanceInfoTest timed").getTotalCount());
    }
}
