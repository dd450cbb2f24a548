package com.nortetix.format;

/** One rule of {@link WikiFormat}; wikifiers run in order of priority. */
public interface Wikifier extends Comparable {
    /**
     * Implementations compare on this value to set the order in which the rules run.
     */
    int getPriority();

    /** Returns the line as this rule rewrites it; may append to or edit what is already written. */
    String wikify(String line, StringBuffer toAppendTo);

    /** Called before and after a whole text, to close what is still open. */
    void cleanup(StringBuffer toAppendTo);
}
