/*
 * Formats a byte count as kilobytes with one decimal and grouping, e.g. 1536 becomes "1.5 KB";
 * parsing always throws AbstractMethodError.
 */
package com.nortetix.misc.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class KilobyteFormat extends NumberFormat {
   private final NumberFormat format = new DecimalFormat("#,##0.0");

   public KilobyteFormat() {
   }

   public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
      // Fractions are truncated toward zero before formatting.
      return format((long) number, toAppendTo, pos);
   }

   public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
      long bytes = number;
      if (bytes == 0) {
         toAppendTo.append("0.0 KB");
      }
      else if (bytes < 52) {
         toAppendTo.append("<0.1 KB");
      }
      else {
         // round to the nearest tenth of a kilobyte
         bytes = Math.round(bytes * 10.0 / 1024.0);
         double kb = bytes / 10.0;
         toAppendTo.append(format.format(kb)).append(" KB");
      }
      return toAppendTo;
   }

   public Number parse(String source, ParsePosition parsePosition) {
      throw new AbstractMethodError("parse is not implemented.");
   }
}
