package com.nortetix.misc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * General-purpose methods to serialize objects, with support for gzipping the results.
 *
 */
public final class SerializeUtils {
    /**
     * Serializes o into a byte array. If gzip is true, the bytes
     * are gzip encoded before they are returned.
     * @param o the object to serialize
     * @param gzip true if the bytes should be compressed
     * @return the bytes for the object
     * @throws IOException if the object or stream can't be written
     */
    public static byte[] serialize(Object o, boolean gzip) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream wrapped;
        if (gzip) {
            wrapped = new GZIPOutputStream(baos);
        } else {
            wrapped = baos;
        }
        ObjectOutputStream out = new ObjectOutputStream(wrapped);
        out.writeObject(o);
        // Closing also finishes the gzip stream and writes its trailer. toByteArray() must come
        // after close() or the compressed bytes are incomplete.
        out.close();
        return baos.toByteArray();
    }

    /**
     * Deserializes an object from the array of bytes. If gzip is true,
     * the bytes are deflated (gunzip'd) before the object is read.
     * @param bytes the bytes to deserialize
     * @param gzip true if the bytes are deflated
     * @return the deserialized object
     * @throws IOException if the object or stream cannot be read
     * @throws ClassNotFoundException if the class of the result can't be
     *                                loaded
     */
    public static Object deserialize(byte[] bytes, boolean gzip)
            throws IOException, ClassNotFoundException {
        // Stays null if the stream header cannot be read, and then there is nothing to close.
        ObjectInputStream in = null;
        try {
            InputStream wrapped = new ByteArrayInputStream(bytes);
            if (gzip) {
                // The gzip flag must match the one used when the bytes were serialized.
                wrapped = new GZIPInputStream(wrapped);
            }
            in = new ObjectInputStream(wrapped);
            return in.readObject();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Makes a deep copy of the given object by serializing and deserializing it.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Object> E deepCopy(E copyMe) {
        try {
            // Every object reachable from copyMe must be Serializable. Otherwise the IOException
            // is rethrown unchecked.
            return (E)deserialize(serialize(copyMe, true), true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
