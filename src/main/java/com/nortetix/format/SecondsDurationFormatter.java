/*
 * Formats seconds as hours, minutes and seconds, and leaves out zero parts, except that a zero
 * total still prints its seconds. Doubles are rounded to whole seconds, and NaN or infinity print
 * "unknown".
 */
package com.nortetix.format;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/** A number of seconds as a short duration, "1h 2m 3s" (abbreviated) or "1 hr 2 min 3 sec"; NaN or infinite is "unknown". */
public class SecondsDurationFormatter extends NumberFormat {
    private final String[] units;

    public SecondsDurationFormatter(boolean abbreviated) {
        units = abbreviated ? new String[]{"h", "m", "s"} : new String[]{" hr", " min", " sec"};
    }

    public StringBuffer format(double seconds, StringBuffer toAppendTo, FieldPosition pos) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds)) {
            return toAppendTo.append("unknown");
        }
        return format(Math.round(seconds), toAppendTo, pos);
    }

    public StringBuffer format(long seconds, StringBuffer toAppendTo, FieldPosition pos) {
        // Hours are not wrapped into days; 3725 gives parts 1, 2 and 5, printed as "1h 2m 5s" when
        // abbreviated.
        long[] parts = {seconds / 3600, seconds / 60 % 60, seconds % 60};
        String delim = "";
        for (int i = 0; i < parts.length; i++) {
            // A part prints when it is non-zero, or when it is the seconds part and nothing has
            // printed yet, so 0 gives "0s" and 3600 gives "1h".
            if (parts[i] != 0 || (i == parts.length - 1 && delim.isEmpty())) {
                toAppendTo.append(delim).append(parts[i]).append(units[i]);
                delim = " ";
            }
        }
        return toAppendTo;
    }

    public Number parse(String source, ParsePosition parsePosition) {
        throw new AbstractMethodError("parse is not implemented.");
    }
}
