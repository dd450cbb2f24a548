/*
 * Stand-in for the problem report server and for the address service that tells a program its external IP address
 * (neither can be reached from here), on loopback:
 * - POST /BugReporter/Plugin takes a problem report as com.nortetix.fmkit.Plugin.reportProblem sends it (form fields
 *   email, phone, problemReport, pluginName, pluginVersion, systemEnvironment, orderId, licenseInfo, log), prints its
 *   fields (the log by its length) and answers 200.
 * - GET /EchoServer/info answers "EchoServer" and, on line 2, the caller's address, the line that
 *   com.nortetix.infrastructure.LogUtils.getExternalAddress reads.
 *
 * Start:  java stubs/reportserver/ReportServerStub.java PORT    (0: a free port; the first line printed names it)
 * Use:    -Dcom.nortetix.fmkit.reportProblemUrl=http://127.0.0.1:PORT/BugReporter/Plugin
 *         -Dcom.nortetix.infrastructure.externalAddressUrl=http://127.0.0.1:PORT/EchoServer/info
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServerStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/BugReporter/Plugin", exchange -> {
            StringBuilder report = new StringBuilder("Problem report received:");
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                String value = URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8);
                report.append("\n  ").append(pair[0]).append(": ")
                        .append(pair[0].equals("log") ? value.length() + " characters" : value.replaceAll("\r\n?|\n", "\n    "));
            }
            System.out.println(report);
            answer(exchange, "OK");
        });
        server.createContext("/EchoServer/info", exchange -> answer(exchange, "EchoServer\n" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"));
        server.start();
        System.out.println("Report server and address service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
