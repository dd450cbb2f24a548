package com.nortetix.fmkit;

/**
 * Where a plug-in function runs: on the plug-in thread, or on the Swing thread when FileMaker allows a user interface.
 */
public enum GuiMode {
    /**
     * PluginBridge2.doFunction picks Swing when FileMaker passes isGui, and None otherwise.
     */
    None,
    Swing
}
