/*
 * Builds a JFreeChart spider-web (radar) chart over a category dataset and renders it to an image.
 * Callers add values first, then may color a series by its row key, then call getFinishedChart.
 * That call layers the caller's properties over default axis and legend settings and hands them to
 * ChartModelUtils before drawing.
 */
package com.nortetix.fmplugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.DefaultCategoryDataset;

public class RadarChartModel implements ChartModelInterface {
    private static final Logger log = Logger.getLogger(RadarChartModel.class.getName());

    private DefaultCategoryDataset radarDataSet = new DefaultCategoryDataset();
    /**
     * The plot reads this same dataset instance, so values added later through setValue appear
     * without rebuilding the plot.
     */
    private SpiderWebPlot radarPlot = new SpiderWebPlot(radarDataSet);
    private JFreeChart radarChart;

    public RadarChartModel(String title) {
        radarChart = new JFreeChart(title, radarPlot);
    }

    public void setValue(double value, String rowOrSeries, Comparable columnOrCategory) {
        radarDataSet.setValue(value, rowOrSeries, columnOrCategory);
    }

    public void setSeriesColor(String category, int red, int green, int blue, int alpha) {
        // Each dataset row is one series, so the row key's position is the series index the plot
        // paints; a key not yet added gives -1 and the exception.
        int seriesIndex = radarDataSet.getRowKeys().indexOf(category);
        if (seriesIndex >= 0) {
            Color c = ChartModelUtils.createColor(red, green, blue, alpha);
            radarPlot.setSeriesPaint(seriesIndex, c);
        } else {
            throw new IllegalArgumentException("Unknown category '" + category + "'.  You should call chartSetColor AFTER adding values to the chart.");
        }
    }

    public BufferedImage getFinishedChart(int width, int height, Properties additionalParams) throws IOException {
        // initialize the chart with 'true' values, which the caller's parameters override
        Properties testProp = new Properties();
        testProp.setProperty("valueaxis.showticklabels", "true");
        testProp.setProperty("valueaxis.showtickmarks", "true");
        testProp.setProperty("legend", "false");
        // The three defaults go in first, so any of the same keys in additionalParams replace
        // them; putAll needs additionalParams to be non-null.
        testProp.putAll(additionalParams);

        applyAdditionalParams(testProp);

        return radarChart.createBufferedImage(width, height);
    }

    private void applyAdditionalParams(Properties p) {
        ChartModelUtils.applyCommonParams(p, this);
    }

    public JFreeChart getChart() {
        return radarChart;
    }
}
