/*
 * Wraps a string as a FileMaker text value, written as the TEXT type code followed by the text as
 * a UTF-16 string.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.PluginContext;

import java.io.IOException;

/**
 * A FileMaker text; sent as TEXT and the text.
 */
public class FMText extends FMType {
    private final String text;

    /**
     * The context is not stored; only the text is kept, exactly as given.
     */
    public FMText(PluginContext context, String text) {
        this.text = text;
    }

    @Override
    public String getStringData(PluginContext context) {
        return text;
    }

    @Override
    public void writeTo(JackOutputStream out) throws IOException {
        out.writeShort(TEXT);
        out.writeUTF16String(text);
    }
}
