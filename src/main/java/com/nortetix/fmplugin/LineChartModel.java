/*
 * Builds a JFreeChart line chart, flat or 3D, over a category dataset owned by this model. Values
 * are added by series and category, and series colors are found by the series' position among the
 * row keys. Rendering applies only the shared parameters and then draws the image.
 */
package com.nortetix.fmplugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class LineChartModel implements ChartModelInterface {
	private DefaultCategoryDataset lineDataSet = new DefaultCategoryDataset();
	private JFreeChart lineChart;

	public LineChartModel(String name, String categoryAxisLabel, String valueAxisLabel, boolean vertical, boolean use3d) {

		PlotOrientation orientation = vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

		if (use3d) {
			lineChart = ChartFactory.createLineChart3D(name, categoryAxisLabel, valueAxisLabel, lineDataSet, orientation, true, false, false);

		} else {
			lineChart = ChartFactory.createLineChart(name, categoryAxisLabel, valueAxisLabel, lineDataSet, orientation, true, false, false);
		}
	}

	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory) {
		// For this dataset, addValue overwrites an existing series and category pair, so the last
		// value wins.
		lineDataSet.addValue(value, rowOrSeries, columnOrCategory);
	}
	
	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha) {
		// Row keys keep insertion order, so a series must already have a value before it can be
		// colored; an unknown name throws IllegalArgumentException.
		int seriesIndex = lineDataSet.getRowKeys().indexOf(category);
		CategoryPlot plot = lineChart.getCategoryPlot();
		if (seriesIndex >= 0) {
			Color c = ChartModelUtils.createColor(red, green, blue, alpha);
			// Only the fill paint is set here; the bar model also sets a darker outline.
			plot.getRenderer().setSeriesPaint(seriesIndex, c);
		} else {
			throw new IllegalArgumentException("Unknown category '" + category + "'.  You should call chartSetColor AFTER adding values to the chart.");
		}
	}


	@Override
	public BufferedImage getFinishedChart(int width, int height, Properties additionalParams) throws IOException {
		applyAdditionalParams(additionalParams);
		return lineChart.createBufferedImage(width, height);
	}

	private void applyAdditionalParams(Properties properties) {
		ChartModelUtils.applyCommonParams(properties, this);
	}

	@Override
	public JFreeChart getChart() {
		return this.lineChart;
	}
}
