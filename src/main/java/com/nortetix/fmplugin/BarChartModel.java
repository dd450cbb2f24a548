/*
 * Wraps a JFreeChart bar chart, flat or 3D, around a category dataset that the chart reads
 * directly, so values added through setValue after construction appear when the image is drawn.
 * Series colors are found by row key, so a row can be colored only after it has values. Rendering
 * applies the shared parameters and then the bar-specific ones to the chart, and only then draws
 * it at the requested size.
 */
package com.nortetix.fmplugin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartModel implements ChartModelInterface {
	/**
	 * The same dataset instance is handed to the chart factory, so later edits change the rendered
	 * chart without rebuilding it.
	 */
	private DefaultCategoryDataset barDataSet = new DefaultCategoryDataset();
	private JFreeChart barChart;

	public BarChartModel(String name, String categoryAxisLabel, String valueAxisLabel, boolean vertical, boolean use3d) {

		PlotOrientation orientation = vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

		if (use3d) {
			// The three flags after the orientation turn the legend on and turn tooltips and URLs
			// off.
			barChart = ChartFactory.createBarChart3D(name, categoryAxisLabel, valueAxisLabel, barDataSet, orientation, true, false, false);

		} else {
			barChart = ChartFactory.createBarChart(name, categoryAxisLabel, valueAxisLabel, barDataSet, orientation, true, false, false);
		}

	}

	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory) {
		// A repeated row and column pair replaces the earlier number, so setting category "Q1"
		// twice in group "Sales" keeps only the second value.
		barDataSet.setValue(value, rowOrSeries, columnOrCategory);
	}

	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha) {
		// Renderer series indexes follow row-key order, so the row key's position is the index to
		// paint; the first row added has index 0.
		int seriesIndex = barDataSet.getRowKeys().indexOf(category);
		if (seriesIndex >= 0) {
			CategoryPlot plot = barChart.getCategoryPlot();
			Color c = ChartModelUtils.createColor(red, green, blue, alpha);
			plot.getRenderer().setSeriesPaint(seriesIndex, c);
			plot.getRenderer().setSeriesOutlinePaint(seriesIndex, c.darker());
		} else {
			throw new IllegalStateException("Unknown category '" + category + "'.  You should call chartSetColor AFTER adding values to the chart.");
		}
	}

	@Override
	public JFreeChart getChart() {
		return barChart;
	}

	@Override
	public BufferedImage getFinishedChart(int width, int height, Properties additionalParams) throws IOException {
		// Parameters are set on the chart object itself, so they stay in effect for any later
		// render of this model.
		applyAdditionalParams(additionalParams);
		return barChart.createBufferedImage(width, height);
	}

	private void applyAdditionalParams(Properties properties) {
		ChartModelUtils.applyCommonParams(properties, this);

		CategoryPlot plot = barChart.getCategoryPlot();
		
		String param;

		// strokeWidth is parsed as a float; a non-numeric value throws NumberFormatException out
		// of getFinishedChart.
		if ((param = properties.getProperty("strokeWidth")) != null)
			plot.setOutlineStroke(new BasicStroke(Float.parseFloat(param), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));

		if ((param = properties.getProperty("outlines")) != null)
			;

	}

}
