/*
 * Builds a JFreeChart pie chart, flat or 3D, over a pie dataset keyed by section name. The series
 * argument of setValue is ignored, and colors are stored per section key, so they can be set
 * before the section has a value. Rendering applies the shared parameters first, then the
 * pie-specific ones: exploded section, outline stroke and visibility, and label format.
 */
package com.nortetix.fmplugin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartModel implements ChartModelInterface {

	private static final Logger log = Logger.getLogger(PieChartModel.class.getName());

	private DefaultPieDataset pieDataSet = new DefaultPieDataset();

	JFreeChart pieChart;

	public PieChartModel(String name, boolean use3d) {
		if (use3d) {
			pieChart = ChartFactory.createPieChart3D(name, pieDataSet, true, false, false);
		} else {
			pieChart = ChartFactory.createPieChart(name, pieDataSet, true, false, false);
		}
	}

	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory) {
		// Setting a key that already exists replaces that section's value instead of adding to it.
		pieDataSet.setValue(columnOrCategory, value);
	}

	@Override
	public JFreeChart getChart() {
		return this.pieChart;
	}

	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha) {
		if (category == null)
			throw new IllegalArgumentException("Cannot call pieChartSetSeriesColor with an empty name");
		Color c = ChartModelUtils.createColor(red, green, blue, alpha);
		PiePlot plot = (PiePlot) pieChart.getPlot();
		// Section paint is kept by key, so no dataset lookup is needed and a key with no data
		// raises no error.
		plot.setSectionPaint(category, c);
	}

	@Override
	public BufferedImage getFinishedChart(int width, int height, Properties additionalParams) throws IOException {
		applyAdditionalParams(additionalParams);
		return pieChart.createBufferedImage(width, height);
	}

	private void applyAdditionalParams(Properties properties) {
		ChartModelUtils.applyCommonParams(properties, this);

		PiePlot piePlot = (PiePlot) pieChart.getPlot();

		String param;

		// explodeSeries is first tried as a section index, so "0" pulls out the first section;
		// text that is not an integer is used as the section key instead. Either way, the section
		// moves out by 30% of the radius.
		if ((param = properties.getProperty("explodeSeries")) != null) {
			try {
				int index = Integer.parseInt(param);
				piePlot.setExplodePercent(index, .3);
			} catch (NumberFormatException e) {
				piePlot.setExplodePercent(param, .3);
			}
		}

		if ((param = properties.getProperty("strokeWidth")) != null)
			piePlot.setSectionOutlineStroke(new BasicStroke(Float.parseFloat(param), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));

		if ((param = properties.getProperty("outlines")) != null)
			piePlot.setSectionOutlinesVisible(ChartModelUtils.boolForParam(param));

		if ((param = properties.getProperty("outlineColor")) != null) {
			log.log(Level.INFO, "outlineColor not implemented");
		}

		// Labels are shown unless hideLabels is "1" or "true", and a missing hideLabels counts as
		// false. The default pattern "{0} = {1}" shows the section key and its value, for example
		// "East = 40".
		if (!ChartModelUtils.boolForParam(properties.getProperty("hideLabels"))) {
			param = properties.getProperty("label", "{0} = {1}");
			piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator(param));
		} else {
			piePlot.setLabelGenerator(null);
		}

	}

}
