/*
 * Formats byte counts in binary units. Counts below 1024 in magnitude print as whole bytes; larger
 * counts are divided by 1024 until they fall below 1024 or reach the largest unit, then print with
 * one decimal.
 */
package com.nortetix.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/** A byte count with its unit: "512 bytes", "1.4 MB". */
public class ByteLengthFormat extends NumberFormat {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};
    private final NumberFormat format = new DecimalFormat("#,##0.0");

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // The cast truncates toward zero, so 1023.9 prints as "1023 bytes".
        return format((long) number, toAppendTo, pos);
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        if (Math.abs(number) < 1024) {
            return toAppendTo.append(number).append(" bytes");
        }
        double value = number;
        // unit starts at -1 so that the first division selects KB; 1500000 divides twice to about
        // 1.43 and prints "1.4 MB".
        int unit = -1;
        // The cap keeps the index inside UNITS, so very large counts stay in EB.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return toAppendTo.append(format.format(value)).append(' ').append(UNITS[unit]);
    }

    public Number parse(String source, ParsePosition parsePosition) {
        throw new AbstractMethodError("parse is not implemented.");
    }
}
