package com.nortetix.io;

/** The header alone does not tell the type: the whole content must be read. The message names the tentative type. */
public class FullScanNeededException extends Exception {
    /**
     * The type goes only into the message text; no getter returns it.
     */
    public FullScanNeededException(FileType type) {
        super("A full scan is needed; tentative type: " + type);
    }
}
