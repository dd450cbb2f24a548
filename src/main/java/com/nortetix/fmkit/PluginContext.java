package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

/**
 * The context of one call from FileMaker: the function, its parameter handles, the result holder and the parent's
 * thread id. Everything asked of FileMaker during the call goes through {@link PipeChild#callback}.
 */
public class PluginContext {
    private final PipeChild pipeChild;
    private final PluginFunction whichFunction;
    private final long[] params;
    private final long resultHolderToken;
    private final long parentThreadId;

    public PluginContext(PipeChild pipeChild, PluginFunction whichFunction, long[] params, long resultHolderToken, long parentThreadId) {
        this.pipeChild = pipeChild;
        this.whichFunction = whichFunction;
        this.params = params;
        this.resultHolderToken = resultHolderToken;
        this.parentThreadId = parentThreadId;
    }

    public PluginFunction getWhichFunction() {
        return whichFunction;
    }

    /**
     * The parameters' values as text, asked of FileMaker.
     */
    public String[] getParameterValues() {
        // One round trip per parameter, in order. An empty params array asks FileMaker nothing.
        String[] result = new String[params.length];
        for (int n = 0; n < params.length; n++) {
            final long param = params[n];
            result[n] = pipeChild.callback(CodeToParent.getParameter, parentThreadId, out -> out.writeLong(param), JackInputStream::readUTF16String);
        }
        return result;
    }

    /**
     * Sends the result to FileMaker; null is an empty result.
     */
    public void setFunctionResult(FMType result) {
        // No reader, because setResult has no answer.
        pipeChild.callback(CodeToParent.setResult, parentThreadId, out -> {
            out.writeLong(resultHolderToken);
            if (result == null) {
                // Only the EMPTY type code follows the holder; no value is sent.
                out.writeShort(FMType.EMPTY);
            }
            else {
                result.writeTo(out);
            }
        }, null);
    }

    /**
     * Asks FileMaker to evaluate a calculation.
     *
     * @throws FmCalculationException with FileMaker's error code if it could not
     */
    public FMType evaluateExpression(String expression) throws FmCalculationException {
        // A one-element array lets the reader lambda hand the error code out.
        final int[] errorCode = new int[1];
        // The text is read even when the code is nonzero, which keeps the pipe in step.
        String text = pipeChild.callback(CodeToParent.evaluate, parentThreadId, out -> out.writeUTF16String(expression), in -> {
            errorCode[0] = in.readInt();
            return in.readUTF16String();
        });
        if (errorCode[0] != 0) {
            throw new FmCalculationException(expression, errorCode[0]);
        }
        // The result is always text; FileMaker sends back no type.
        return new FMText(this, text);
    }

    public long getWindowHandle() {
        // No body is sent, and the answer is one long.
        return pipeChild.callback(CodeToParent.getWindowHandle, parentThreadId, null, JackInputStream::readLong);
    }

    /**
     * This and the next three methods send the code alone and read no answer.
     */
    public void disableFmWindows() {
        pipeChild.callback(CodeToParent.disableFmWindows, parentThreadId, null, null);
    }

    public void enableFmWindows() {
        pipeChild.callback(CodeToParent.enableFmWindows, parentThreadId, null, null);
    }

    public void disableWindowManagement() {
        pipeChild.callback(CodeToParent.disableWindowManagement, parentThreadId, null, null);
    }

    public void enableWindowManagement() {
        pipeChild.callback(CodeToParent.enableWindowManagement, parentThreadId, null, null);
    }
}
