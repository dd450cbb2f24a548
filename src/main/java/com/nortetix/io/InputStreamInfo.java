/*
 * Describes one piece of content by name, length, content type, charset, last-modified time,
 * encoding and range model. It is backed by a caller-supplied stream, a file or a byte array.
 * getStream returns the caller's stream itself, or opens a fresh stream per call over the file or
 * bytes and records it so that close can shut it. repeatableStreamInfo turns a one-shot stream
 * into a copy backed by bytes or a temporary file, and closes this object in the process.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InputStreamInfo implements AutoCloseable {

    private static final Logger log = Logger.getLogger(InputStreamInfo.class.getName());

    private final InputStream stream;
    private final String name;
    private final long length;
    private final String contentType;
    /**
     * Used by getReader and carried over into copies made by repeatableStreamInfo; it defaults to
     * UTF-8 until setCharset changes it.
     */
    private @NotNull Charset charset = StandardCharsets.UTF_8;
    private final File file;
    private final byte[] bytes;
    private String contentEncoding;
    private long lastModified;
    private InputStreamRangeModel rangeModel;
    /**
     * Only streams opened by getStream over a file or bytes are recorded here; a caller-supplied
     * stream is never added.
     */
    private final Collection<InputStream> streamsToClose = new ArrayList<>();

    public InputStreamInfo(File file) {
        this(file, null);
    }
    
    /**
     * Length and last-modified are read from the file when this runs, and the directory check runs
     * only after delegating to the private constructor.
     */
    public InputStreamInfo(File file, @Nullable String optionalContentType) {
        this(null, file, null, file.getName(), file.length(), optionalContentType, file.lastModified());
        if (file.isDirectory()) {
            throw new IllegalArgumentException("You may not pass a directory into the InputStreamInfo constructor");
        }
    }

    public InputStreamInfo(InputStream stream, String name, long length, long lastModified) {
        this(stream, name, length, null, lastModified);
    }
    
    public InputStreamInfo(InputStream stream, String name, long length, @Nullable String optionalContentType, long lastModified) {
        this(stream, null, null, name, length, optionalContentType, lastModified);
    }
    
    public InputStreamInfo(byte[] bytes, String name, @Nullable String optionalContentType, long lastModified) {
        this(null, null, bytes, name, bytes.length, optionalContentType, lastModified);
    }

    /**
     * The name comes from a Content-Disposition filename="..." value, else from the URL path text
     * after "/", else "<noname>". An unparseable Last-Modified throws a RuntimeException wrapping
     * the ParseException, and a missing one gives -1.
     */
    public InputStreamInfo (URLConnection connection) throws IOException {
        this(
                connection.getInputStream(),
                Optional.ofNullable(connection.getHeaderField("content-disposition"))
                        .flatMap(disposition -> StringUtils.textBetween(disposition,"filename=\"", "\""))
                        .orElseGet(() -> StringUtils.textAfter(connection.getURL().getPath(), "/", false).orElse("<noname>")),
                connection.getContentLengthLong(),
                connection.getHeaderField("content-type"),
                Optional.ofNullable(connection.getHeaderField("last-modified"))
                        .map(dateString -> {
                            try {
                                return new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.US).parse(dateString).getTime();
                            } catch (ParseException e) {
                                throw new RuntimeException(e);
                            }
                        }).orElse(-1L)
        );
    }

    /**
     * Does not check that exactly one of stream, file and bytes is non-null; getStream resolves
     * them in the order stream, file, bytes.
     */
    private InputStreamInfo(@Nullable InputStream stream, @Nullable File file, byte[] bytes, String name, long length, @Nullable String optionalContentType, long lastModified) {
        this.stream = stream;
        this.file = file;
        this.bytes = bytes;
        this.name = name;
        this.length = length;
        this.contentType = optionalContentType;
        this.lastModified = lastModified;
    }

    /**
     * A caller-supplied stream is the same object on every call, so it can be read only once. File
     * and byte sources give a new stream that starts at the beginning each time.
     */
    public InputStream getStream() throws FileNotFoundException {
        if (stream != null) {
            return stream;
        }
        InputStream result;
        if (file != null) {
            result = new FileInputStream(this.file); 
        } else if (bytes != null) {
            result = new ByteArrayInputStream(this.bytes);
        } else {
            throw new IllegalStateException("Could not generate stream - stream, file, and bytes are all null");
        }
        streamsToClose.add(result);
        return result;
    }
    
    public Reader getReader () throws FileNotFoundException {        
        return new InputStreamReader(getStream(), this.charset);    
    }
    
    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }
    
    public boolean isRepeatable () {
        return file != null || bytes != null;
    }
    
    // buffers to disk if length exceeds diskThreshold or Integer.MAX_VALUE, otherwise into memory
    public InputStreamInfo repeatableStreamInfo (long diskThreshold) throws IOException {
        // An already repeatable instance is returned as is, not copied, and is not closed.
        if (isRepeatable()) {
            return this;
        }
        try {
            // With diskThreshold 1000000, a length of 4096 is buffered in memory, while a length
            // of 5000000 goes to a temporary file.
            if (length <= diskThreshold && length <= Integer.MAX_VALUE) {
                byte[] bytes = IOUtils.inputStreamAsBytes(stream, (int) length);
                InputStreamInfo copy = new InputStreamInfo(bytes, name, contentType, lastModified);
                copy.setCharset(charset);
                return copy;
            }

            File tempFile = File.createTempFile("InputStreamInfoBuffer", "dat");
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                IOUtils.writeInputToOutput(stream, fos, 65536);
            } catch (IOException e) {
                tempFile.delete();
                throw e;
            } finally {
                stream.close();
            }
            // The copy's length is the size actually written to the temp file, not the declared
            // length. Its close also deletes the temp file, and deletion failures are logged.
            InputStreamInfo copy = new InputStreamInfo(null, tempFile, null, name, tempFile.length(), contentType, lastModified) {
                @Override
                public void close() {
                    super.close();
                    try {
                        IOUtils.deleteRecursive(tempFile);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not delete temp buffer file for InputStreamInfo at " + tempFile.getAbsolutePath(), e);
                    }
                }
            };
            copy.setCharset(charset);
            return copy;
        } finally {
            // Runs on every path, closing the streams this object generated before the copy or the
            // exception is handed back.
            close();
        }
    }

    public String getContentType() {
        return contentType;
    }

    public File getFile() {
        return file;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }
    
    /**
     * A stream that fails to close is logged and the loop continues. The list is not cleared, so a
     * second close closes the same streams again.
     */
    public void close() {
        for (InputStream inputStream : streamsToClose) {
            try {
                inputStream.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "Failed to close internally generated InputStream", e);
            }
        }
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public @NotNull Charset getCharset() {
        return charset;
    }

    public void setCharset(@NotNull Charset charset) {
        this.charset = charset;
    }

    public InputStreamRangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(InputStreamRangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    @Override
    public String toString() {
        return "InputStreamInfo{" +
                "name='" + name + '\'' +
                ", length=" + length +
                ", contentType='" + contentType + '\'' +
                ", charset=" + charset +
                '}';
    }

}
