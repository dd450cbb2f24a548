/*
 * Static helpers shared by the chart models: they turn key=value text into Properties, build
 * colors, and apply the parameters that every chart type accepts before rendering. A color
 * parameter is either comma-separated red, green, blue and an optional alpha, or a single string
 * passed to Color.decode. For boolean parameters read through boolForParam, only "1" or "true"
 * count as true.
 */
package com.nortetix.fmplugin;

import java.awt.Color;
import java.awt.Paint;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;

public class ChartModelUtils {

	public static Properties propertiesForAdditionalParams(String additionalParams) throws IOException {
		Properties properties = new Properties();
		// The text is read in Properties file format, one key=value per line; null or empty input
		// gives an empty Properties.
		if (additionalParams != null && additionalParams.length() > 0) properties.load(new ByteArrayInputStream(additionalParams.getBytes()));
		return properties;
	}

	public static Color createColor(int red, int green, int blue, int alpha) {
		try {
			// Color rejects any component outside 0 to 255, and that exception is replaced by one
			// whose message states the range.
			return new Color(red, green, blue, alpha);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("All color values must be between 0 and 255.");
		}

	}

	public static void applyCommonParams(Properties properties, ChartModelInterface model) {

		JFreeChart chart = model.getChart();

		String param;

		// backgroundColor defaults to white when the key is absent.
		if ((param = properties.getProperty("backgroundColor", "255,255,255")) != null) {
			chart.setBackgroundPaint(parsePaint(param));
		}

		if ((param = properties.getProperty("subtitle")) != null)
			chart.addSubtitle(new TextTitle(param));

		Plot plot = chart.getPlot();

		if ((param = properties.getProperty("plotBackgroundColor")) != null)
			plot.setBackgroundPaint(parsePaint(param));

		if ((param = properties.getProperty("noDataMessage")) != null)
			plot.setNoDataMessage(param);

		if ((param = properties.getProperty("outlineColor")) != null)
			plot.setOutlinePaint(parsePaint(param));

		ValueAxis rangeAxis = null;
		// Only category and XY plots have a value axis here; for other plots, such as pie plots,
		// the valueaxis settings are skipped.
		if (plot instanceof CategoryPlot) {
			CategoryPlot catPlot = (CategoryPlot) plot;
			rangeAxis = catPlot.getRangeAxis();
		} else if (plot instanceof XYPlot) {
			XYPlot xyPlot = (XYPlot) plot;
			rangeAxis = xyPlot.getRangeAxis();
		}

		if (rangeAxis != null) {

			if ((param = properties.getProperty("valueaxis.min")) != null) {
				// Giving either bound turns off automatic ranging, so the bound is not recomputed
				// from the data when the chart is drawn.
				rangeAxis.setAutoRange(false);
				rangeAxis.setLowerBound(Double.parseDouble(param));
			}

			if ((param = properties.getProperty("valueaxis.max")) != null) {
				rangeAxis.setAutoRange(false);
				rangeAxis.setUpperBound(Double.parseDouble(param));
			}

			if ((param = properties.getProperty("valueaxis.showticklabels")) != null) {
				// Boolean.valueOf accepts "true" in any letter case and treats everything else,
				// including "1", as false, unlike boolForParam.
				boolean flag = Boolean.valueOf(param);
				rangeAxis.setTickLabelsVisible(flag);
			}
			if ((param = properties.getProperty("valueaxis.showtickmarks")) != null) {
				boolean flag = Boolean.valueOf(param);
				rangeAxis.setTickMarksVisible(flag);
			}
		}

		if ((param = properties.getProperty("legend")) != null)
			if (!boolForParam(param)) chart.removeLegend();

		if ((param = properties.getProperty("outline")) != null)
			if (!boolForParam(param)) chart.getPlot().setOutlineVisible(false);

	}

	private static float[] parseDash(String property) {
		String[] parts = property.split("\\s*,\\s*");
		float[] dash = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String eachPart = parts[i];
			dash[i] = Float.parseFloat(eachPart);
		}
		return dash;
	}

	static Paint parsePaint(String param) {
		if (param == null || param.length() == 0) return null;
		// For example, "255, 0, 0" splits into three parts and gives opaque red, and "255,0,0,128"
		// gives red with alpha 128. With fewer than three parts the whole string goes to
		// Color.decode instead, and out-of-range components make Color throw.
		String[] rgba = param.split("\\s*,\\s*");
		if (rgba.length < 3) return Color.decode(param);
		int red = Integer.parseInt(rgba[0]);
		int green = Integer.parseInt(rgba[1]);
		int blue = Integer.parseInt(rgba[2]);
		int alpha = (rgba.length > 3) ? Integer.parseInt(rgba[3]) : 255;
		return new Color(red, green, blue, alpha);
	}

	public static boolean boolForParam(String param) {
		// Only the exact strings "1" and "true" count as true; "TRUE", "yes" and null give false.
		return "1".equals(param) || "true".equals(param);
	}

}
