package com.nortetix.fmkit;

/**
 * Messages to the parent process; the ordinal is the code sent over the pipe. After the code come:
 * <ul>
 * <li>finished: int result</li>
 * <li>registerFunction: short id, name, prototype, short least and short most parameters (-1: no maximum);
 *     answered with an int error code</li>
 * <li>getParameter: long parameter handle; answered with the value as text</li>
 * <li>setResult: long result holder, then the FMType (see {@link com.nortetix.fmkit.types.FMType}); no answer</li>
 * <li>evaluate: the calculation; answered with an int error code and the result as text</li>
 * <li>getWindowHandle: answered with a long</li>
 * <li>disableFmWindows, enableFmWindows, disableWindowManagement, enableWindowManagement: no answer</li>
 * </ul>
 * Strings are written with {@link JackOutputStream#writeUTF16String(String)}.
 */
public enum CodeToParent {
    /**
     * The ordinals are the wire codes: add constants only at the end, and together with the
     * parent.
     */
    finished,
    registerFunction,
    getParameter,
    /**
     * setResult gets no answer, so its callback passes a null reader.
     */
    setResult,
    evaluate,
    getWindowHandle,
    disableFmWindows,
    enableFmWindows,
    disableWindowManagement,
    enableWindowManagement
}
