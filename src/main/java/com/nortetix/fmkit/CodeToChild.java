package com.nortetix.fmkit;

/**
 * Commands from the parent process; the ordinal is the code sent over the pipe.
 */
public enum CodeToChild {
    /**
     * The ordinals are the wire codes, so reordering or inserting constants changes the protocol.
     */
    shutdown,
    sessionEnded,
    fileShutdown,
    threadEnded,
    callbackResult,
    doIdle,
    showErrorDialog,
    doFunction,
    guiToBack,
    configure,
    init
}
