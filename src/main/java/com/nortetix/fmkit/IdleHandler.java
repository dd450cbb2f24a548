package com.nortetix.fmkit;

/**
 * A plug-in that does work when FileMaker is idle.
 */
public interface IdleHandler {
    /**
     * Called by PluginBridge2.fmxIdle with a context pushed; idleState is passed through
     * unchanged.
     */
    void doIdle(short idleState);
}
