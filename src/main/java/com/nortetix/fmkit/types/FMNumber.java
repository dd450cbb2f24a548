/*
 * Wraps an int as a FileMaker number value, written as the NUMBER type code followed by the
 * value's decimal text as a UTF-16 string.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.PluginContext;

import java.io.IOException;

/**
 * A FileMaker number; sent as NUMBER and the number as text.
 */
public class FMNumber extends FMType {
    private final int value;

    public FMNumber(int value) {
        this.value = value;
    }

    @Override
    public String getStringData(PluginContext context) {
        // The same decimal text is both returned here and written by writeTo, so -42 becomes
        // "-42".
        return String.valueOf(value);
    }

    @Override
    public void writeTo(JackOutputStream out) throws IOException {
        out.writeShort(NUMBER);
        out.writeUTF16String(String.valueOf(value));
    }
}
