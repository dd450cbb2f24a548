/*
 * Checks InputStreamInfo, which carries a stream's name, content type, length, last-modified time
 * and charset. It can be built from a URL connection, a file, a byte array or a plain stream.
 * repeatableStreamInfo makes a one-shot source readable again by copying it into memory or, above
 * the given threshold, into a temporary file that close deletes. Text is read back through
 * getReader.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputStreamInfoTest {
    /**
     * Opens a fresh reader on each call and returns its first line, so reading twice from one info
     * shows that the data can be replayed.
     */
    private static String read(InputStreamInfo info) throws IOException {
        try (BufferedReader reader = new BufferedReader(info.getReader())) {
            return reader.readLine();
        }
    }

    @Test
    void describesADownloadAndMakesItReReadable() throws IOException {
        // The JDK's built-in HTTP server, on a free loopback port, serves one fixed file.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            byte[] body = "chart data".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/csv");
            // The name is taken from this header, not from the request path, which ends in
            // "download".
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"sales.csv\"");
            exchange.getResponseHeaders().add("Last-Modified", "Thu, 10 Dec 2026 12:00:00 GMT");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Saved and restored in finally so later tests keep the default locale.
        Locale saved = Locale.getDefault();
        try {
            // HTTP dates are English whatever the default locale
            Locale.setDefault(new Locale("pt", "BR"));
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/files/download");
            InputStreamInfo info = new InputStreamInfo(url.openConnection());
            assertEquals("sales.csv", info.getName());
            assertEquals("text/csv", info.getContentType());
            // The length follows the Content-Length of the 10-byte body.
            assertEquals(10, info.getLength());
            // The Last-Modified header is parsed to epoch milliseconds.
            assertEquals(1796904000000L, info.getLastModified());
            // A URL connection's stream can only be read once.
            assertFalse(info.isRepeatable());
            // Ten bytes stay under the 1000-byte threshold, and the copy keeps the original's
            // name.
            InputStreamInfo copy = info.repeatableStreamInfo(1000);
            assertTrue(copy.isRepeatable());
            assertEquals("chart data", read(copy));
            assertEquals("chart data", read(copy));
            assertEquals("sales.csv", copy.getName());
        } finally {
            Locale.setDefault(saved);
            server.stop(0);
        }
    }

    @Test
    void filesBytesAndDiskBuffers(@TempDir Path dir) throws IOException {
        File file = Files.writeString(dir.resolve("notes.txt"), "größe").toFile();
        InputStreamInfo fromFile = new InputStreamInfo(file, "text/plain");
        assertEquals("größe", read(fromFile));
        assertEquals("notes.txt", fromFile.getName());
        // ö and ß take two bytes each in UTF-8, so the 5-character text is 7 bytes long.
        assertEquals(7, fromFile.getLength());
        InputStreamInfo latin = new InputStreamInfo(new byte[]{'c', 'a', 'f', (byte) 0xE9}, "x", null, 0);
        // 0xE9 is é in ISO-8859-1; the charset set here decides how getReader decodes the bytes.
        latin.setCharset(StandardCharsets.ISO_8859_1);
        assertEquals("café", read(latin));
        // A folder is not accepted as a file source.
        assertThrows(IllegalArgumentException.class, () -> new InputStreamInfo(dir.toFile()));

        InputStream stream = new ByteArrayInputStream("buffered".getBytes(StandardCharsets.UTF_8));
        // Eight bytes exceed the threshold of 4, so the copy goes to a temporary file, and the
        // last-modified value 5 given to the constructor is kept.
        InputStreamInfo buffered = new InputStreamInfo(stream, "b.dat", 8, 5L).repeatableStreamInfo(4);
        File temp = buffered.getFile();
        assertNotNull(temp);
        assertEquals("buffered", read(buffered));
        assertEquals(5L, buffered.getLastModified());
        buffered.close();
        // close deletes that temporary file.
        assertFalse(temp.exists());

        for (long threshold : new long[] {100, 2}) { // the copy in memory, then on disk
            // "ação" is 4 bytes in ISO-8859-1 and would not decode to the same text as UTF-8, so
            // both kinds of copy must keep the charset set on the original.
            InputStreamInfo latinStream = new InputStreamInfo(new ByteArrayInputStream("ação".getBytes(StandardCharsets.ISO_8859_1)), "a.txt", 4, 0L);
            latinStream.setCharset(StandardCharsets.ISO_8859_1);
            try (InputStreamInfo copy = latinStream.repeatableStreamInfo(threshold)) {
                assertEquals("ação", read(copy));
            }
        }
    }
}
