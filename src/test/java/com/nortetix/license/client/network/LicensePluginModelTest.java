/*
 * Runs a license check through LicensePluginModel against a local HTTP server that refuses every
 * request. It checks both the error that reaches the caller and the request body that was sent.
 * The server URL is passed in through a system property, which is cleared afterwards.
 */
package com.nortetix.license.client.network;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.util.PropertiesHolder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensePluginModelTest {
    @Test
    void licenseRefusedByTheServerStandInEndsInInvalidLicenseException(@TempDir Path dir) throws Exception {
        // the same answer as stubs/licenseserver/LicenseServerStub.java, on loopback
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Request bodies arrive on the server's handler thread, which is why a copy-on-write
            // list collects them.
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("LicenseFailure", "refused");
            // 403 with no body; the reason travels in the LicenseFailure header.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        // Points OnlineModel at this server; the property is global to the JVM, hence the finally.
        System.setProperty(OnlineModel.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/LicenseCheck/");
        try {
            Registration reg = new Registration(5, 5, "5.0", (short) 77, new Date(1_600_000_000_000L), new Date(1_700_000_000_000L));
            reg.setInfo("Acme", "C-NOT-A-KEY");
            // The cached license matches the registration's product code 77 and key.
            reg.setCachedLicense(new License(999999, (short) 77, (short) 5, License.ENTERPRISE_VARIANT, 0, Long.MAX_VALUE,
                    Long.MAX_VALUE, "C-NOT-A-KEY", "Acme"));
            LicenseParams params = new LicenseParams(reg, null, false, null, 30, false, false, false);
            LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params,
                    new PropertiesHolder(dir.resolve("license.properties").toFile(), false));
            // The header value "refused" ends up in the message after "INVALID - ".
            InvalidLicenseException e = assertThrows(InvalidLicenseException.class, model::checkLicense);
            assertEquals("INVALID - refused", e.getMessage());
            // the handshake sends the major release date, not the build date, as MajorReleaseDate
            assertTrue(requests.get(0).contains("<MajorReleaseDate>1600000000000</MajorReleaseDate>"), requests.get(0));
            // Shuts the model down before the server stops.
            model.close(1000);
        } finally {
            System.clearProperty(OnlineModel.SERVER_URL_PROPERTY);
            server.stop(0);
        }
    }
}
