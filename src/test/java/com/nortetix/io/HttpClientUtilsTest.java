/*
 * Runs a local HTTPS server whose self-signed certificate comes from keytool, then checks that an
 * ordinary connection is refused, that trusting self-signed certificates lets the body be read in
 * the charset named by Content-Type, that the certificate's host names are listed, and that an
 * expired self-signed certificate is still refused. The shared server is started once before all
 * tests and stopped after them, while the expiry test starts and stops its own.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientUtilsTest {
    /**
     * Set in startServer and stopped in stopServer; shared by all tests.
     */
    private static HttpsServer server;
    private static URL url;

    /** A local HTTPS server with a self-signed certificate made by the JDK's keytool. */
    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        server = start(dir);
        // The port is read from the server because it was bound to port 0 and the system picked a
        // free one.
        url = new URL("https://localhost:" + server.getAddress().getPort() + "/menu");
    }

    /** Starts a server whose certificate keytool makes with the given further options. */
    private static HttpsServer start(Path dir, String... options) throws Exception {
        File keystore = dir.resolve("server.p12").toFile();
        // Makes an EC key pair valid for two days, with the host names as subject alternative
        // names; extra options are appended after these.
        ProcessBuilder keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,dns:*.charts.test,dns:charts.test", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret1");
        keytool.command().addAll(List.of(options));
        // inheritIO shows keytool's output in the test log, and a non-zero exit fails setup before
        // the keystore is read.
        assertEquals(0, keytool.inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret1".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The key managers present the certificate; the null trust managers and random source take
        // the TLS defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Binding to loopback keeps the server local, port 0 picks a free port, and a backlog of 0
        // uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // The last byte is é in ISO-8859-1, so the expected "café" is read only when that
            // charset is used.
            byte[] body = {'c', 'a', 'f', (byte) 0xE9};
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            // Content-Encoding is sent too, and the test expects getContentEncoding to report the
            // charset, not this header.
            exchange.getResponseHeaders().add("Content-Encoding", "identity");
            // Sending the exact length lets the client read to the end of a fixed-size body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void readsFromAServerWithASelfSignedCertificate() throws Exception {
        // Without the helper the default trust check rejects the self-signed certificate during
        // the handshake.
        assertThrows(SSLException.class, () -> url.openConnection().getInputStream());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Called before any read that connects, so the trust settings are in place for the
        // handshake.
        HttpClientUtils.trustSelfSignedCertificates(connection);
        assertEquals("ISO-8859-1", HttpClientUtils.getContentEncoding(connection));
        try (BufferedReader reader = new BufferedReader(HttpClientUtils.getReader(connection))) {
            assertEquals("café", reader.readLine());
        }
    }

    @Test
    void namesTheHostsOfTheServerCertificate() throws Exception {
        // The expected names are those from the certificate the shared server presents.
        assertEquals(Set.of("localhost", "*.charts.test"), HttpClientUtils.getCertificateHostnames(url));
    }

    @Test
    void trustsNoExpiredSelfSignedCertificate(@TempDir Path dir) throws Exception {
        // Starting ten days back with two days of validity, the certificate expired eight days
        // before the test.
        HttpsServer expired = start(dir, "-startdate", "-10d");
        try {
            URL expiredUrl = new URL("https://localhost:" + expired.getAddress().getPort() + "/menu");
            HttpsURLConnection connection = (HttpsURLConnection) expiredUrl.openConnection();
            HttpClientUtils.trustSelfSignedCertificates(connection);
            // Trusting self-signed certificates does not lift the validity check, so reading
            // fails.
            assertThrows(SSLException.class, connection::getInputStream);
        } finally {
            expired.stop(0);
        }
    }
}
