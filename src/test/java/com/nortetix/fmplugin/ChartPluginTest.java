/*
 * Runs the charts plug-in as FileMaker would. Each test writes calls, one per line, to a file; the
 * Python host script feeds them to the plug-in process and prints a "call -> result" line for
 * each, which the test then compares. Arguments use FileMaker's ¶ as list separator, and lines
 * starting with @ are host events rather than functions. One test calls ChartPlugin directly in
 * this JVM.
 */
package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The charts plug-in as FileMaker uses it: PipeChild in its own process, driven by the host stand-in
 * stubs/filemaker_host.py from a call file.
 */
class ChartPluginTest {
    /**
     * JUnit gives each test a fresh folder, which holds the call file, the preferences and the
     * plug-in's log.
     */
    @TempDir
    Path dir;

    /** Runs the calls and returns each call's printed result. */
    private List<String> run(String... calls) throws Exception {
        return runWith("", calls);
    }

    /** run, with the plug-in's Java options given (no display; its preferences in the temp folder). */
    private List<String> runWith(String javaOptions, String... calls) throws Exception {
        Path callFile = dir.resolve("calls.txt");
        // Written as UTF-8 because the calls contain ¶.
        Files.write(callFile, List.of(calls), StandardCharsets.UTF_8);
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/filemaker_host.py", callFile.toString(), dir.toString());
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // Without DISPLAY, the plug-in has no display to open windows on.
        builder.environment().remove("DISPLAY");
        // Points the Java preferences root into the temp folder, so the registrations of one test
        // never reach another; the extra options follow.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Djava.util.prefs.userRoot=" + dir + " " + javaOptions);
        // Errors are merged into the output, so they appear among the results in failure messages.
        Process host = builder.redirectErrorStream(true).start();
        List<String> results = new ArrayList<>();
        // All output is read before waiting, so a full pipe cannot block the host. Each result is
        // the text after " -> ", which is four characters long.
        for (String line : new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            results.add(line.substring(line.indexOf(" -> ") + 4));
        }
        assertTrue(host.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, host.exitValue(), String.join("\n", results));
        // Requires one result per call, so a crash or an extra line fails here.
        assertEquals(calls.length, results.size(), String.join("\n", results));
        return results;
    }

    private static BufferedImage png(String result) throws Exception {
        // A chart result names the written PNG file after " written to ", which is twelve
        // characters.
        return ImageIO.read(new File(result.substring(result.indexOf(" written to ") + 12)));
    }

    @Test
    void versionAndLicenseInfoWhileTheDemoRuns() throws Exception {
        List<String> results = run("ChartVersion", "ChartLicenseInfo");
        assertEquals("1.0", results.get(0));
        // The licence text starts with the name and version, then FileMaker's ¶ line break.
        assertTrue(results.get(1).startsWith("360Works Charts 1.0¶"), results.get(1));
        assertTrue(results.get(1).toLowerCase().contains("demo"), results.get(1));
        assertFalse(results.get(1).contains("UNLICENSED"), results.get(1));
    }

    @Test
    void registerWithAWrongKeyKeepsTheDemo() throws Exception {
        // With error capture on, a failing call returns ERROR and ChartLastError gives the reason.
        // The refused key leaves the demo in place, in which charts can still be made.
        List<String> results = run("ChartSetErrorCapture ( 1 )",
                "ChartRegister ( \"CAAAAAAAAAAAAAAAAAAAAAAAAA\" ; \"Someone\" )", "ChartLastError",
                "PieChartCreate ( \"Still the demo\" )");
        assertEquals(List.of("", "ERROR", "Invalid license string.", ""), results);
    }

    @Test
    void chartsRenderToPngsOfTheAskedSize() throws Exception {
        List<String> results = run(
                "PieChartCreate ( \"Pie\" ; 1 )", "PieChartSetDataPoint ( \"a\" ; 2 )", "PieChartSetDataPoint ( \"b\" ; \"1¶3\" )",
                "PieChartSetSeriesColor ( \"a\" ; 255 ; 0 ; 0 ; 255 )", "PieChartShowGraphic ( 300 ; 200 ; \"subtitle=s\" ; \"backgroundColor=0,0,255\" )",
                "BarChartCreate ( \"Bar\" ; \"x\" ; \"y\" )", "BarChartSetDataPoint ( \"g\" ; \"c\" ; 4.5 )",
                "BarChartSetSeriesColor ( \"g\" ; 0 ; 255 ; 0 ; 128 )", "BarChartShowGraphic ( 320 ; 240 ; \"valueaxis.min=-1\" )",
                "LineChartCreate ( \"Line\" ; \"x\" ; \"y\" ; 1 ; 1 )", "LineChartSetDataPoint ( \"s\" ; \"c\" ; \"1¶2\" )",
                "LineChartSetSeriesColor ( \"s\" ; 0 ; 0 ; 0 ; 255 )", "LineChartShowGraphic ( 200 ; 100 ; \"legend=0\" )",
                "TimeSeriesChartCreate ( \"Time\" ; \"t\" ; \"v\" )",
                "TimeSeriesChartSetDataPoint ( \"s\" ; \"01/01/2026¶02/01/2026¶03/01/2026\" ; \"1¶4¶2\" )",
                "TimeSeriesChartSetSeriesColor ( \"s\" ; 9 ; 9 ; 9 ; 255 )", "TimeSeriesChartAddRegression ( \"s\" ; \"name=Trend\" )",
                "TimeSeriesChartShowGraphic ( 400 ; 150 )");
        // Each row holds the index of a ShowGraphic result, then the expected width and height.
        int[][] sizes = {{4, 300, 200}, {8, 320, 240}, {12, 200, 100}, {17, 400, 150}};
        for (int[] size : sizes) {
            BufferedImage image = png(results.get(size[0]));
            assertEquals(size[1], image.getWidth());
            assertEquals(size[2], image.getHeight());
        }
        // the pie's background asked for, under the title
        assertEquals(0xff0000ff, png(results.get(4)).getRGB(2, 2));
        // Every call other than the four ShowGraphic calls returns an empty result.
        for (int n : new int[] {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15, 16}) {
            assertEquals("", results.get(n), "call " + n);
        }
    }

    @Test
    void regressionTakesTheColorGiven() throws Exception {
        // Called in this JVM, where the list separator is \n rather than ¶ and model is reachable
        // from this package.
        ChartPlugin plugin = new ChartPlugin();
        plugin.timeSeriesChartCreate("Time", "t", "v");
        plugin.timeSeriesChartSetDataPoint("s", "01/01/2026\n02/01/2026", "1\n4");
        plugin.timeSeriesChartAddRegression("s", new String[] {"name=Trend", "color=255,0,0"});
        assertEquals(java.awt.Color.RED, plugin.model.getChart().getXYPlot().getRenderer(1).getSeriesPaint(0));
    }

    @Test
    void errorsOfDataPoints() throws Exception {
        // Without any ChartSetErrorCapture call, failures still return ERROR. Both a data point
        // before any create call and a non-numeric value set ChartLastError.
        List<String> results = run("PieChartSetDataPoint ( \"a\" ; 1 )", "ChartLastError",
                "PieChartCreate ( \"Pie\" )", "PieChartSetDataPoint ( \"a\" ; \"one\" )", "ChartLastError");
        assertEquals("ERROR", results.get(0));
        assertEquals("java.lang.IllegalArgumentException: You must call one of the chartCreate functions first.", results.get(1));
        assertEquals("ERROR", results.get(3));
        assertTrue(results.get(4).contains("the value must be numeric, or if passing in a list, list must be ¶ (return) separated."), results.get(4));
    }

    @Test
    void eventsReachThePluginAndShutdownEndsItsProcess() throws Exception {
        // the host fails if the plug-in process does not end after shutdown
        List<String> results = run("@configure", "@showErrorDialog ( \"360Works Charts\" ; \"Oops\" ; 2 ; 1 )", "@doIdle ( 1 )",
                "@threadEnded ( 1 )", "@fileShutdown", "@sessionEnded", "ChartVersion");
        // Configure, the error dialog and idle return finished, while threadEnded, fileShutdown
        // and sessionEnded return sent; a later function call is still answered.
        assertEquals(List.of("finished", "finished", "finished", "sent", "sent", "sent", "1.0"), results);
        // The log shows that the preferences and error dialog events were handled and that the run
        // loop ended.
        String log = Files.readString(dir.resolve("3CHR.log"));
        assertTrue(log.contains("Preferences of Plugin 360Works Charts"), log);
        assertTrue(log.contains("Error dialog for 360Works Charts (level 2): Oops"), log);
        assertTrue(log.contains("End of PipeChild run loop"), log);
    }

    @Test
    void guiToBackLeavesTheNextMessagesInStep() throws Exception {
        // After guiToBack, each later message must get its own reply, not the previous one's.
        List<String> results = run("@guiToBack", "ChartVersion", "@doIdle ( 1 )", "ChartLicenseInfo");
        assertEquals(List.of("sent", "1.0", "finished"), results.subList(0, 3));
        assertTrue(results.get(3).startsWith("360Works Charts 1.0¶Demo version"), results.get(3));
    }

    @Test
    void problemReportReachesTheStandInServer() throws Exception {
        // Runs the report server from its source file with the JDK launcher; its first output line
        // holds the address to use.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/reportserver/ReportServerStub.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder reports = new StringBuilder();
        try {
            String first = output.readLine();
            String url = first.substring(first.indexOf("http://"));
            // Both the problem-report address and the external-address lookup point at this
            // server.
            List<String> results = runWith("-Dcom.nortetix.fmkit.reportProblemUrl=" + url + "BugReporter/Plugin"
                            + " -Dcom.nortetix.infrastructure.externalAddressUrl=" + url + "EchoServer/info",
                    "ChartReportProblem ( \"\" ; \"x\" )", "ChartLastError", "ChartReportProblem ( \"someone@example.com\" ; \"The pie is square\" )");
            // An empty email address is refused, and the second report succeeds with an empty
            // result.
            assertEquals(List.of("ERROR", "You must enter an email address", ""), results);
            // the server printed the report before answering; its last field is the log
            for (String line = output.readLine(); !line.startsWith("  log: "); line = output.readLine()) {
                reports.append(line).append('\n');
            }
        }
        finally {
            // Stops the server even when an assertion above fails.
            server.destroy();
        }
        String report = reports.toString();
        assertTrue(report.contains("email: someone@example.com\n"), report);
        assertTrue(report.contains("problemReport: The pie is square\n"), report);
        // The external address comes from the server's echo path, which sees the loopback address.
        assertTrue(report.contains("external IP address: 127.0.0.1\n"), report);
        assertTrue(report.contains("licenseInfo: Demo version"), report);
        assertTrue(report.contains("360Works Charts 1.0 (2026-01-01) http://www.plugin-vendor.example"), report);
    }
}
