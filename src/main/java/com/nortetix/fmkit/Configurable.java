package com.nortetix.fmkit;

/**
 * A plug-in with preferences that FileMaker's Configure button opens.
 */
public interface Configurable {
}
