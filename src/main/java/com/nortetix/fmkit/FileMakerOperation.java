package com.nortetix.fmkit;

/**
 * An operation queued by the plug-in, run with the context when the current function call ends.
 */
public interface FileMakerOperation {
    /**
     * Declared to throw Exception, so implementations need not wrap checked exceptions.
     */
    void run(PluginContext context) throws Exception;
}
