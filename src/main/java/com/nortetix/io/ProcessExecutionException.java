package com.nortetix.io;

/** A shell command ended with a non-zero exit code; the message holds the code and the standard error. */
public class ProcessExecutionException extends Exception {
    /**
     * The exit code and standard error are kept only in the message text.
     */
    public ProcessExecutionException(int exitCode, String errorOutput) {
        super("Process exited with code " + exitCode + ": " + errorOutput);
    }
}
