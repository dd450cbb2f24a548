package com.nortetix.fmkit;

/**
 * The base class of the nortetix plug-ins.
 */
public abstract class NortetixPlugin extends Plugin {
}
