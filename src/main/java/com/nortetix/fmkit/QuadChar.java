package com.nortetix.fmkit;

/**
 * The four-character id of a plug-in.
 */
public class QuadChar {
    private final String fourChars;

    public QuadChar(String fourChars) {
        this.fourChars = fourChars;
    }

    /**
     * Returns exactly the text passed to the constructor.
     */
    public String toString() {
        return fourChars;
    }
}
