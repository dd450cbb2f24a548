package com.nortetix.fmkit;

/**
 * A function as it is registered with FileMaker.
 */
public interface StaticFunction {
    /**
     * PluginFunction implements this; its name is the Java method name.
     */
    String getName();

    String getPrototype();
}
