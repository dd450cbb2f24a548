/*
 * Checks that a radar chart model holding one value, once finished with caller-supplied
 * properties, shows the "subtitle" property as its first subtitle.
 */
package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.jfree.chart.title.TextTitle;
import org.junit.jupiter.api.Test;

class RadarChartModelTest {
    @Test
    void appliesTheCallersParameters() throws Exception {
        RadarChartModel model = new RadarChartModel("Skills");
        model.setValue(3, "Ann", "Java");
        Properties params = new Properties();
        params.setProperty("subtitle", "2026");
        // The size arguments only drive chart creation; the assertion reads the result back
        // through getChart afterwards.
        model.getFinishedChart(200, 200, params);
        assertEquals("2026", ((TextTitle) model.getChart().getSubtitle(0)).getText());
    }
}
