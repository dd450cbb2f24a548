/*
 * Keeps named time series in a JFreeChart time-series chart, can add derived moving averages and
 * least-squares trend lines, and renders the chart to an image. A map from name to series sits
 * beside the TimeSeriesCollection the chart draws from, and setValue and createMovingAverage add
 * to both. setSeriesColor and addRegression resolve the name through the map, then use the series'
 * position in the collection. Data must be added before coloring or adding regressions, because
 * those calls fail for names not yet present.
 */
package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.statistics.Regression;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class TimeSeriesChartModel implements ChartModelInterface {
    private TimeSeriesCollection timeseriesDataset = new TimeSeriesCollection();
    private JFreeChart timeSeriesChart;
    /**
     * Holds each series added through setValue or createMovingAverage so later calls can find it
     * by name; the collection holds the same objects.
     */
    private Map timeSeriesByName;  // name to TimeSeries

    public TimeSeriesChartModel(String name, String timeAxisLabel, String valueAxisLabel) {
        timeSeriesChart = ChartFactory.createTimeSeriesChart(name, timeAxisLabel,
            valueAxisLabel, timeseriesDataset, true, false, false);
        timeSeriesByName = new HashMap(3);
    }

    public void setValue(double value, String seriesName, Comparable date) {
        // A null date or series name drops the point silently; the date must be a java.util.Date,
        // as the cast below requires.
        if (date == null) return;
        if (seriesName == null) return;

        TimeSeries series = (TimeSeries)timeSeriesByName.get(seriesName);

        // If we don't have a time series yet, create one with the seriesName.
        if (series == null) {
            series = new TimeSeries(seriesName, FixedMillisecond.class);
            timeSeriesByName.put(seriesName, series);
            timeseriesDataset.addSeries(series);
        }

        // FixedMillisecond keys the point to the date's exact millisecond, and addOrUpdate
        // replaces an existing value at that millisecond instead of adding a duplicate.
        series.addOrUpdate(new FixedMillisecond((Date)date), value);
    }

    public void setSeriesColor(String seriesName, int red, int green, int blue, int alpha) {
        TimeSeries series = (TimeSeries)timeSeriesByName.get(seriesName);
        if (series == null) {
            throw new IllegalArgumentException("Unknown seriesName '" + seriesName + "'.  You should call chartSetColor AFTER adding values to the chart.");
        }

        // The series' position in the collection is the renderer's series index, which
        // setSeriesPaint takes.
        int index = timeseriesDataset.getSeries().indexOf(series);
        if (index >= 0) {
            Color c = ChartModelUtils.createColor(red, green, blue, alpha);
            timeSeriesChart.getXYPlot().getRendererForDataset(timeseriesDataset).setSeriesPaint(index, c);
        } else {
            throw new IllegalStateException("Unknown seriesName '" + seriesName + "'.  You should call chartSetColor AFTER adding values to the chart.");
        }
    }

    public BufferedImage getFinishedChart(int width, int height, Properties additionalParams) throws IOException {
        // apply params
        applyAdditionalParams(additionalParams);
        return timeSeriesChart.createBufferedImage(width, height);
    }

    private void applyAdditionalParams(Properties p) {
        ChartModelUtils.applyCommonParams(p, this);
    }

    public void createMovingAverage(String seriesName, String avgName, int periodCount, int skip) {
        TimeSeries originalSeries = (TimeSeries)timeSeriesByName.get(seriesName);
        if (originalSeries == null) {
            throw new IllegalArgumentException("No time series found with name '" + seriesName + "'.  You must create the time series before creating a moving average");
        }
        // JFreeChart averages over periodCount periods and leaves out the first skip periods. The
        // result is registered under avgName, replacing any map entry of that name, so it can be
        // colored or regressed like an ordinary series.
        TimeSeries movingAverage = MovingAverage.createMovingAverage(originalSeries, avgName, periodCount, skip);
        timeSeriesByName.put(avgName, movingAverage);
        timeseriesDataset.addSeries(movingAverage);
    }

    public void addRegression(String seriesName, String regressionName, Color color) throws FeedbackException {
        if (regressionName == null) {
            throw new IllegalArgumentException("regressionName must not be null.");
        }

        TimeSeries timeSeries;
        int index;
        // A null seriesName means the first series in the collection.
        if (seriesName != null) {
            timeSeries = (TimeSeries)timeSeriesByName.get(seriesName);
            if (timeSeries == null) {
                throw new FeedbackException("Unknown seriesName '" + seriesName + "', call timeSeriesSetDataPoint before adding regression lines.");
            }
            index = timeseriesDataset.indexOf(timeSeries);
        } else {
            index = 0;
            if (timeseriesDataset.getSeriesCount() == 0) {
                throw new FeedbackException("There are no time series, call timeSeriesSetDataPoint before adding regression lines.");
            } else {
                timeSeries = timeseriesDataset.getSeries(0);
            }
        }

        // Ordinary least squares on the chosen series with x as epoch milliseconds:
        // coefficients[0] is the intercept and coefficients[1] the slope. JFreeChart rejects a
        // series with fewer than two points.
        double[] coefficients = Regression.getOLSRegression(timeseriesDataset, index);
        Function2D curve = new LineFunction2D(coefficients[0], coefficients[1]);
        long start = timeSeries.getTimePeriod(0).getFirstMillisecond();
        long end = timeSeries.getTimePeriod(timeSeries.getItemCount() - 1).getFirstMillisecond();
        // The line is sampled at 100 evenly spaced x values from the first period's start to the
        // last's; for periods starting at 0 and 990 ms the samples fall at 0, 10, …, 990.
        XYDataset regressionData = DatasetUtilities.sampleFunction2D(curve, start, end, 100, regressionName);

        XYPlot plot = timeSeriesChart.getXYPlot();
        // The time series collection sits in slot 0, so the first regression lands in slot 1 and
        // each later one after it.
        int slot = plot.getDatasetCount(); // each regression line in a slot of its own
        plot.setDataset(slot, regressionData);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        if (color != null) {
            renderer.setSeriesPaint(0, color);
        }

        plot.setRenderer(slot, renderer);
    }

    public JFreeChart getChart() {
        return timeSeriesChart;
    }
}
