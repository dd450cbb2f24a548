package com.nortetix.fmkit;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The pipe to the parent process: a DataOutputStream that also writes strings as the parent reads them
 * (an int count of UTF-16 chars, then the chars, big-endian).
 */
public class JackOutputStream extends DataOutputStream {
    public JackOutputStream(OutputStream out) {
        super(out);
    }

    public void writeUTF16String(String s) throws IOException {
        // length() counts UTF-16 chars, as writeChars writes them, so a surrogate pair counts as
        // 2.
        writeInt(s.length());
        writeChars(s);
    }
}
