/*
 * Discards every byte written to it and only counts them, so getSize reports how many bytes a
 * writer produced without storing the output. The three-argument write adds len as given.
 */
package com.nortetix.misc.data;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class ByteCountingOutputStream extends OutputStream {
    private long size = 0;

    @Override
    public void write(int b) throws IOException {
        size++;
    }

    @Override
    public void write(@NotNull byte[] b) throws IOException {
        size += b.length;
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        size += len;
    }
    public long getSize(){
        return size;
    }
}
