package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PipeMessageSource;
import com.nortetix.fmkit.PluginContext;

/**
 * A FileMaker value. It is sent to FileMaker as a short type code (EMPTY, TEXT, NUMBER or CONTAINER)
 * followed by the type's data.
 */
public abstract class FMType implements PipeMessageSource {
    /**
     * Each value is written with one of these codes in front of its data; changing a code changes
     * what is written for that type.
     */
    public static final short EMPTY = 0;
    public static final short TEXT = 1;
    public static final short NUMBER = 2;
    public static final short CONTAINER = 3;

    public abstract String getStringData(PluginContext context);
}
