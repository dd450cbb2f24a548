/*
 * Shared contract for chart models: callers add values and series colors and then get the rendered
 * image, while getChart exposes the chart for common parameter handling.
 */
package com.nortetix.fmplugin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

import org.jfree.chart.JFreeChart;

public interface ChartModelInterface {

	void setValue(double value, String rowOrSeries, Comparable columnOrCategory);
	
	void setSeriesColor(String category, int red, int green, int blue, int alpha);
	
	BufferedImage getFinishedChart(int width, int height, Properties additionalParams) throws IOException;
	
	JFreeChart getChart();

}
