/*
 * Licence server stand-in (the real licence server can't be reached from here). It answers every request of
 * com.nortetix.license.client.network.OnlineModel - handshake, heartbeat and disconnect - with a refusal: status 403,
 * the LicenseFailure header and a message. It never grants a licence.
 *
 * Start:  java stubs/licenseserver/LicenseServerStub.java PORT
 * Use:    -Dcom.nortetix.license.serverUrl=http://127.0.0.1:PORT/LicenseCheck/
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    static final String MESSAGE = "This licence server is a stand-in; it refuses every licence.";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = MESSAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("LicenseFailure", MESSAGE);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in refusing every licence on http://127.0.0.1:" + port + "/LicenseCheck/");
    }
}
