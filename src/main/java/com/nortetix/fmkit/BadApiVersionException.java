package com.nortetix.fmkit;

/**
 * The plug-in API version offered by FileMaker can't be served.
 */
public class BadApiVersionException extends Exception {
    /**
     * PluginBridge2 throws this before plugin.init when the version or application type is
     * refused.
     */
    public BadApiVersionException(String message) {
        super(message);
    }
}
