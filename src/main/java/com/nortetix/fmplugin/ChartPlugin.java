/*
 * Exposes the charting functions to the host application. Each chart type has a create function
 * that replaces the single current model, data-point and color functions that feed that model, and
 * a show-graphic function that renders it as a PNG binary value. The model field is the only state
 * carried between calls, so calls must come in order: create, then data points, then colors for
 * data already added, then show graphic. Rendering clears the model even when encoding fails, so
 * each new chart needs a fresh create call.
 */
package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

@SuppressWarnings("unused")
// Public functions may be called from FileMaker
public class ChartPlugin extends RegisterablePlugin {

	/**
	 * Holds the chart being built between calls; it is null before any create call and after each
	 * render.
	 */
	ChartModelInterface model;

	@Override
	public QuadChar getShortId() {
		// Four-character identifier the plugin registers under.
		return new QuadChar("3CHR");
	}

	@Override
	public String getName() {
		return "360Works Charts";
	}

	@Override
	public String getHelpText() {
		return "Charting support for Filemaker";
	}

	// Plugin functions
	@FMFunction
	public FMType chartLastError() {
		return defaultLastError();
	}

	@FMFunction(prototype = "errorCapture")
	public void chartSetErrorCapture(boolean errorCapture) {
		super.defaultSetErrorCapture(errorCapture);
	}

	@FMFunction(prototype = "key ; registeredTo")
	public void chartRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
		defaultRegister(licenseKey, registeredTo);
	}

	@FMFunction
	public FMType chartVersion() {
		return defaultVersion();
	}

	@FMFunction
	public FMType chartLicenseInfo() {
		return defaultLicenseInfo();
	}

	public String pieChartCreatePrototype() {
		return "name { ; 3d }";
	}

	@FMFunction(prototype = "name { ; 3d }")
	public void pieChartCreate(String name, boolean use3d) {
		this.model = new PieChartModel(name, use3d);
	}

	public String pieChartSetDataPointPrototype() {
		return "category ; value";
	}

	@FMFunction(prototype = "category ; value")
	public void pieChartSetDataPoint(String category, String value) {
		// A null category is skipped silently instead of raising an error.
		if (category == null) return;

		// In order to support multiple data sets in one data series, we
		// accept a "list" of values (separated by a return).

		String[] values = value.split("\n");
		// An input made only of returns, such as "\n", splits into zero elements and fails here;
		// "" gives one empty element, which then fails parsing.
		if (values.length <= 0)
			throw new IllegalArgumentException("must specify a single value or a return separated list");
		double singleValue;
		
		try {
			for (int i = 0; i < values.length; i++) {
				singleValue = Double.parseDouble(values[i]);
				// Every element of the list goes to the same category, and the pie dataset
				// replaces values, so "10\n20" leaves the slice at 20; the null series is ignored
				// by the pie model.
				getModelNotNull().setValue(singleValue, null, category);
			}
		}
		catch (NumberFormatException e) {
			// Values parsed before the bad element remain in the model; only the message of the
			// parse failure is changed.
			throw new NumberFormatException("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.");
		}
	}
	
	public String pieChartSetSeriesColorPrototype() {
		return "category ; red ; green ; blue ; alpha";
	}
	
	@FMFunction(prototype = "category ; red ; green ; blue ; alpha")
	public void pieChartSetSeriesColor(String category, int red, int green, int blue, int alpha) {
		getModelNotNull().setSeriesColor(category, red, green, blue, alpha);
	}

	public String pieChartShowGraphicPrototype() {
		return "width ; height { ; additionalParams... }";
	}

	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType pieChartShowGraphic(int width, int height, String[] additionalParams) throws IOException {
		// The key=value strings become Properties that the model applies to the chart before
		// drawing it at width by height pixels.
		BufferedImage image = getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams));
		return chartGraphic(image);
	}

	public String barChartCreatePrototype() {
		return "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }";
	}

	@FMFunction(prototype = "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }")
	public void barChartCreate(String name, String categoryAxisLabel, String valueAxisLabel, boolean isVertical, boolean use3d) {
		this.model = new BarChartModel(name, categoryAxisLabel, valueAxisLabel, isVertical, use3d);
	}

	@FMFunction(prototype = "group; category ; value")
	public void barChartSetDataPoint(String group, String category, double value) {
		if (category == null) return;
		// group becomes the row (series) key and category the column key; a repeated pair replaces
		// the earlier value.
		getModelNotNull().setValue(value, group, category);
	}
	
	public String barChartSetSeriesColorPrototype() {
		return "category ; red ; green ; blue ; alpha";
	}
	
	@FMFunction(prototype = "category ; red ; green ; blue ; alpha")
	public void barChartSetSeriesColor(String category, int red, int green, int blue, int alpha) {
		// A null category is rejected here with IllegalArgumentException; the line-chart variant
		// throws FeedbackException instead.
		if (category == null)
			throw new IllegalArgumentException("Cannot call barChartSetSeriesColor with an empty category");
		getModelNotNull().setSeriesColor(category, red, green, blue, alpha);
	}
	
	public String barChartShowGraphicPrototype() {
		return "width ; height { ; additionalParams... }";
	}

	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType barChartShowGraphic(int width, int height, String[] additionalParams) throws IOException {
		return chartGraphic(getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams)));
	}

	public String lineChartCreatePrototype() {
		return "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }";
	}

	@FMFunction(prototype = "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }")
	public void lineChartCreate(String name, String categoryAxisLabel, String valueAxisLabel, boolean isVertical, boolean use3d) {
		this.model = new LineChartModel(name, categoryAxisLabel, valueAxisLabel, isVertical, use3d);
	}

	public String lineChartSetDataPointPrototype() {
		return "seriesName ; category ; value";
	}

	@FMFunction(prototype = "seriesName ; category ; value")
	public void lineChartSetDataPoint(String seriesName, String category, String value) throws Exception {
		if (category == null) return;

		// In order to support multiple data sets in one data series, we
		// accept a "list" of values (separated by a return).

		String[] values = value.split("\n");
		if (values.length <= 0)
			throw new IllegalArgumentException("must specify a single value or a return separated list");
		double singleValue;
		
		try {
			for (int i = 0; i < values.length; i++) {
				singleValue = Double.parseDouble(values[i]);
				// The line dataset's addValue also overwrites an existing series and category
				// pair, so in a list the last parsed value is what stays.
				getModelNotNull().setValue(singleValue, seriesName, category);
			}
		}
		catch (NumberFormatException e) {
			throw new NumberFormatException("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.");
		}
	}

	public String lineChartSetSeriesColorPrototype() {
		return "category ; red ; green ; blue ; alpha";
	}

	@FMFunction(prototype = "category ; red ; green ; blue ; alpha")
	public void lineChartSetSeriesColor(String category, int red, int green, int blue, int alpha) throws FeedbackException {
		if (category == null)
			throw new FeedbackException("Cannot call lineChartSetSeriesColor with an empty category");
		getModelNotNull().setSeriesColor(category, red, green, blue, alpha);
	}
	
	public String lineChartShowGraphicPrototype() {
		return "width ; height { ; additionalParams... }";
	}

	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType lineChartShowGraphic(int width, int height, String[] additionalParams) throws IOException {
		return chartGraphic(getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams)));
	}

	public String timeSeriesChartCreatePrototype() {
		return "name ; timeAxisLabel ; valueAxisLabel";
	}

	@FMFunction(prototype = "name ; timeAxisLabel ; valueAxisLabel")
	public void timeSeriesChartCreate(String name, String timeAxisLabel, String valueAxisLabel) {
		this.model = new TimeSeriesChartModel(name, timeAxisLabel, valueAxisLabel);
	}

	public String timeSeriesChartSetDataPointPrototype() {
		return "seriesName ; dateOrTime ; value";
	}

	@FMFunction(prototype = "seriesName ; dateOrTime ; value")
	public void timeSeriesChartSetDataPoint(String seriesName, String date, String value) throws ParseException, FeedbackException {
		
		if (value == null || date == null) 
			throw new FeedbackException("No date or value was supplied"); 
	
		String[] values = value.split("\n");
		String[] dates = date.split("\n");
		// Dates and values are paired by position, so both lists need the same count; two values
		// with one date fail here before anything is added.
		if (values.length != dates.length)
			throw new IllegalArgumentException("when using lists for date and value parameters, make sure that lists are of same length.");
		if (values.length <= 0)
			throw new IllegalArgumentException("must specify a single value or a return separated list");
		
		try {
			for (int i = 0; i < values.length; i++) {
				double singleValue = Double.parseDouble(values[i]);
				// Each date must follow the month/day/four-digit-year pattern; a ParseException
				// from a bad date passes out unchanged and does not get the list-format message.
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
				Date singleDate = formatter.parse(dates[i]);
				getModelNotNull().setValue(singleValue, seriesName, singleDate);
			}
		}
		catch (NumberFormatException e) {
			throw new NumberFormatException("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.");
		}
	}

	public String timeSeriesChartSetSeriesColorPrototype() {
		return "seriesName ; red ; green ; blue ; alpha";
	}

	@FMFunction(prototype = "seriesName ; red ; green ; blue ; alpha")
	public void timeSeriesChartSetSeriesColor(String seriesName, int red, int green, int blue, int alpha) {
		if (seriesName == null)
			throw new IllegalArgumentException("Cannot call timeSeriesChartSetSeriesColor with an empty seriesName");
		getModelNotNull().setSeriesColor(seriesName, red, green, blue, alpha);
	}

	public String timeSeriesChartAddRegressionPrototype() {
		return "seriesName { ; properties }";
	}

	@FMFunction(prototype = "seriesName { ; properties }")
	public void timeSeriesChartAddRegression(String seriesName, String[] properties) throws FeedbackException {
		// Works only when the current model came from timeSeriesChartCreate, because it is cast to
		// TimeSeriesChartModel; the name entry defaults to "Regression".
		Properties map = PluginUtils.convertKeyValuesToMap(properties); 
		String regressionName = map.getProperty("name", "Regression");
		// A missing color entry yields null, since parsePaint returns null for null; both of its
		// color forms produce a Color, so the cast holds.
		Color regressionColor = (Color) ChartModelUtils.parsePaint(map.getProperty("color"));
		((TimeSeriesChartModel)getModelNotNull()).addRegression(seriesName, regressionName, regressionColor);
	}

	public String timeSeriesChartShowGraphicPrototype() {
		return "width ; height { ; additionalParams... }";
	}

	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType timeSeriesChartShowGraphic(int width, int height, String[] additionalParams) throws IOException {
		return chartGraphic(getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams)));
	}

	private FMType chartGraphic(BufferedImage bufferedImage) throws IOException {
		try {
			// The image is encoded under the file name chart.png using the plugin's context.
			return FMBinary.fmBinaryForImage(bufferedImage, "chart.png", getContext());
		}
		finally {
			// A chart is rendered once; the next chart starts from a new create call
			this.model = null;
		}
	}
	
	public String chartParamPrototype() {
		return "key ; value";
	}	
	
	@FMFunction(prototype = "emailAddress ; problemDescription")
	public void chartReportProblem(String emailAddress, String problemDescription) throws FeedbackException, IOException,
		InvalidLicenseException {
		// A null or empty address stops the call before any license lookup is made.
		if (emailAddress == null || emailAddress.equals("")) {
			throw new FeedbackException("You must enter an email address");
		} else {
			// The order ID and license text come from the current registration and are sent along
			// with the report.
			int orderId = getRegistration().getLicense().getOrderID();
			String licenseInfo = getRegistration().getLicenseInfo();
			reportProblem(emailAddress, problemDescription, "", orderId, licenseInfo, true);
		}
	}


	private ChartModelInterface getModelNotNull() {
		if (model == null) {
			throw new IllegalArgumentException("You must call one of the chartCreate functions first.");
		}
		return model;
	}

}
