/*
 * A checked exception for a failed FileMaker calculation; it keeps FileMaker's error code beside a
 * message naming the code and the expression.
 */
package com.nortetix.fmkit;

/**
 * FileMaker could not evaluate a calculation.
 */
public class FmCalculationException extends Exception {
    private final int errorCode;

    public FmCalculationException(String expression, int errorCode) {
        super("FileMaker error " + errorCode + " evaluating " + expression);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
