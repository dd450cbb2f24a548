/*
 * Static helpers that read streams whole as UTF-8 text or bytes, copy streams in blocks or up to a
 * byte marker, read URL content, decode URL and Base64 text, and prepare, name, find and delete
 * files and directories.
 */
package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import com.nortetix.shared.StringUtils;

/** Stream and file helpers. Methods that read a stream read it to its end and close neither stream. */
public class IOUtils {

    public static String inputStreamAsString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Reads length bytes (all of the stream when length is -1). */
    public static byte[] inputStreamAsBytes(InputStream in, int length) throws IOException {
        // Any negative length reads everything; readNBytes returns fewer bytes if the stream ends
        // first.
        return length < 0 ? in.readAllBytes() : in.readNBytes(length);
    }

    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    /** Copies up to and including the stop sequence, reading no further. */
    public static void writeInputToOutput(InputStream in, OutputStream out, byte[] stop) throws IOException {
        // last holds the most recent stop.length bytes, oldest first.
        byte[] last = new byte[stop.length];
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
            // Shifts the window left by one and puts the new byte at the end; with stop CR LF,
            // copying ends right after the LF is written.
            System.arraycopy(last, 1, last, 0, last.length - 1);
            last[last.length - 1] = (byte) b;
            if (Arrays.equals(last, stop)) {
                return;
            }
        }
    }

    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        // The charset is whatever follows "charset=" in the Content-Type header, with UTF-8 as the
        // fallback; trim drops spaces around the name, and Charset.forName throws for a name it
        // does not know.
        String charset = StringUtils.textAfter(connection.getContentType(), "charset=").orElse("UTF-8");
        // Unlike the stream helpers, this closes the input stream it opens.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), Charset.forName(charset.trim()));
        }
    }

    public static URL toUrl(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            // Rewraps the checked exception, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /** URL / form decoding in UTF-8. */
    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static byte[] base64Decode(String s) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
        return Base64.getMimeDecoder().decode(s);
    }

    public static void ensureDirectoryIsReady(File dir) throws IOException {
        // An existing non-directory fails; a missing directory fails only if mkdirs cannot create
        // it along with its parents.
        if (dir.exists() ? !dir.isDirectory() : !dir.mkdirs()) {
            throw new IOException("Could not make a directory at " + dir.getAbsolutePath());
        }
    }

    /** A file beside f that does not exist yet: "name 2.ext", "name 3.ext" …; keepExtension puts the number before the extension. */
    public static File ensureUniqueFilename(File f, boolean keepExtension) {
        String name = f.getName();
        // Only a dot after the first character counts, so ".profile" stays whole; "report.pdf"
        // becomes "report 2.pdf" with keepExtension and "report.pdf 2" without it.
        int dot = keepExtension ? name.lastIndexOf('.') : -1;
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File result = f;
        // f itself is returned if it does not exist; otherwise numbering starts at 2.
        for (int i = 2; result.exists(); i++) {
            result = new File(f.getParentFile(), base + " " + i + extension);
        }
        return result;
    }

    public static File findWriteableTempDirectory() {
        for (String property : new String[]{"java.io.tmpdir", "user.home", "user.dir"}) {
            File dir = new File(System.getProperty(property));
            if (dir.isDirectory() && dir.canWrite()) {
                return dir;
            }
        }
        throw new IllegalStateException("No writeable temp directory");
    }

    public static void deleteRecursive(File f) throws IOException {
        // Symbolic links are not followed, so only the link is deleted and not its target;
        // listFiles gives null for plain files.
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // A path that no longer exists is not an error.
        if (f.exists() && !f.delete()) {
            throw new IOException("Could not delete " + f.getAbsolutePath());
        }
    }

    public static void closeQuietly(Closeable c) {
        try {
            // A null argument is ignored, and only IOException is swallowed.
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // ignored, as the name says
        }
    }
}
