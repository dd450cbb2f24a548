/*
 * Exercises HttpServer by sending raw request bytes over a real loopback connection and reading
 * back what it writes. Each test instance owns a listening socket. accept opens a client, writes
 * the request and wraps the accepted socket. The test then reads the request parts through getters
 * and answers with one of the send methods. response returns only once the server end closes, so
 * every send is expected to close the connection.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpServerTest {
    private final ServerSocket listener;
    private Socket client;

    /**
     * Port 0 lets the system pick a free port, and binding to loopback with a backlog of 1 keeps
     * the listener local; JUnit creates a new instance, and so a new listener, for each test.
     */
    HttpServerTest() throws IOException {
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        listener.close();
    }

    /** Sends the request from a client that keeps its connection open, and accepts it. */
    private HttpServer accept(String request) throws IOException {
        client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        // The request is written before accept, but the connection already waits in the backlog
        // and its bytes in the socket buffer, so accept returns at once.
        HttpServer server = new HttpServer(listener.accept());
        // The client never closes its output, so without this timeout a read that waits for more
        // input would block the test forever.
        server.setTimeout(5000);
        return server;
    }

    /**
     * readAllBytes waits for the end of the stream, so this may only be called after a send
     * method.
     */
    private String response() throws IOException {
        return new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void servesARequestWithQueryHeadersAndBasicAuth() throws IOException {
        // The password itself holds a colon, so only the first colon may split it from the user
        // name.
        String auth = Base64.getEncoder().encodeToString("ann:pa:ss".getBytes(StandardCharsets.UTF_8));
        HttpServer server = accept("GET /charts/list?name=a%20b&flag HTTP/1.1\r\nHost: localhost\r\nX-Long: one\r\n\ttwo\r\n"
                + "Authorization: Basic " + auth + "\r\n\r\n");
        assertEquals("GET", server.getMethod());
        assertEquals("/charts/list", server.getPath());
        assertEquals("HTTP/1.1", server.getProtocol());
        // Header names are looked up in lower case, and the folded "\ttwo" line is joined to "one"
        // without its leading tab.
        assertEquals("onetwo", server.getHeaders().get("x-long"));
        assertEquals("a b", server.getParameters().get("name"));
        // A query key without "=" maps to an empty string, not to null.
        assertEquals("", server.getParameters().get("flag"));
        assertEquals("ann", server.getUsername());
        assertEquals("pa:ss", server.getPassword());
        server.setMimeType("text/plain");
        server.setResponseHeader("X-Test", "1");
        server.setResponseString("héllo");
        server.sendResponse();
        String response = response();
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
        // é takes two bytes in UTF-8, so "héllo" is 5 characters but 6 bytes.
        assertTrue(response.contains("Content-Length: 6\r\n") && response.contains("Content-Type: text/plain\r\n")
                && response.contains("X-Test: 1\r\n"), response);
        assertTrue(response.endsWith("\r\n\r\nhéllo"), response);
    }

    @Test
    void readsAFormBodyOfContentLengthBytesWhileTheClientWaits() throws IOException {
        // The body "x=1&y=%C3%A9z" is exactly 13 bytes and the client never closes, so the body
        // has to be read by count.
        HttpServer server = accept("POST /save HTTP/1.1\r\nContent-Length: 13\r\n\r\nx=1&y=%C3%A9z");
        long start = System.currentTimeMillis();
        assertEquals("1", server.getParameters().get("x"));
        assertEquals("éz", server.getParameters().get("y"));
        // With a 5000 ms timeout, waiting for the end of the stream would take at least that long;
        // finishing under 4000 ms shows the read stopped after 13 bytes.
        assertTrue(System.currentTimeMillis() - start < 4000, "waited for the end of the stream");
        server.setStatusCode(201);
        server.setResponseStream(new java.io.ByteArrayInputStream("ok".getBytes(StandardCharsets.UTF_8)));
        server.sendResponse();
        // 201 is written with no reason phrase, and text/html is sent when no MIME type was set.
        assertTrue(response().startsWith("HTTP/1.1 201\r\nContent-Type: text/html\r\n"));
    }

    @Test
    void missingNoContentAndAuthEdgeCases() throws IOException {
        HttpServer server = accept("GET /nothing HTTP/1.1\r\n\r\n");
        assertEquals("/nothing", server.getPath());
        server.sendMissingResponse();
        assertTrue(response().startsWith("HTTP/1.1 404 NotFound\r\n"));
        // The first connection is closed before a second accept reuses the listener; client then
        // holds the new socket, which close() shuts after the test.
        client.close();
        server = accept("GET /ping HTTP/1.1\r\n\r\n");
        assertEquals("/ping", server.getPath());
        server.sendNoResponse();
        assertTrue(response().startsWith("HTTP/1.1 204 No Response\r\nContent-Length: 0\r\n"));
        String noUser = Base64.getEncoder().encodeToString(":secret".getBytes(StandardCharsets.UTF_8));
        // An empty user name comes back as null while the password is kept; a null header gives
        // two empty strings.
        assertArrayEquals(new String[]{null, "secret"}, HttpServer.usernameAndPasswordForEncodedAuthHeader("Basic " + noUser));
        assertArrayEquals(new String[]{"", ""}, HttpServer.usernameAndPasswordForEncodedAuthHeader(null));
    }

    @Test
    void readsARequestCutOffBeforeTheEndOfItsHeaders() throws IOException {
        HttpServer server = accept("GET /cut?a=1 HTTP/1.1\r\nHost: localhost\r\n");
        // Output is shut only after the server object exists and its timeout is set, so the
        // request is read at the first getter; the end of the stream then takes the place of the
        // missing blank line.
        client.shutdownOutput();
        assertEquals("/cut", server.getPath());
        assertEquals("localhost", server.getHeaders().get("host"));
        assertEquals("1", server.getParameters().get("a"));
    }

    @Test
    void readsNoBodyForAContentLengthThatIsNoNumber() throws IOException {
        HttpServer server = accept("POST /save?a=1 HTTP/1.1\r\nContent-Length: ten\r\n\r\nx=1");
        assertEquals("/save", server.getPath());
        assertEquals("1", server.getParameters().get("a"));
        // "ten" is not a number, so no body is read: the query parameter is still parsed but x
        // from the body is absent.
        assertNull(server.getParameters().get("x"));
    }
}
