package com.nortetix.fmkit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The pipe from the parent process: a DataInputStream that also reads the parent's strings
 * (an int count of UTF-16 chars, then the chars, big-endian).
 */
public class JackInputStream extends DataInputStream {
    public JackInputStream(InputStream in) {
        super(in);
    }

    public String readUTF16String() throws IOException {
        // The count comes first. A negative count throws NegativeArraySizeException, and a stream
        // that ends early throws EOFException.
        char[] chars = new char[readInt()];
        for (int n = 0; n < chars.length; n++) {
            chars[n] = readChar();
        }
        return new String(chars);
    }
}
