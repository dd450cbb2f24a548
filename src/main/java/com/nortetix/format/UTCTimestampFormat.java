/*
 * Formats and parses millisecond timestamps in UTC, and normalises the fraction before a trailing
 * Z so that parsing accepts any number of fractional digits.
 */
package com.nortetix.format;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class UTCTimestampFormat extends SimpleDateFormat {
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  public UTCTimestampFormat() {
    super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    setTimeZone(UTC);
  }

  @Override
  public Date parse(String source) {
    // Null input gives null instead of an exception; text that fails to parse also gives null from
    // the position-based parse.
    if (source == null) {
      return null;
    }
    return parse(source, new ParsePosition(0));
  }

  @Override
  public Date parse(@NotNull String text, @NotNull ParsePosition pos) {
    // If the milliseconds are missing or not three digits, make them three.
    if (text.endsWith("Z")) {
      // The fraction is read from the first dot at or after the parse position up to the Z. For
      // ":05.5Z" the "5" becomes "500", and ":05Z" becomes ":05.000Z".
      int dot = text.indexOf('.', pos.getIndex());
      String fraction = dot < 0 ? "" : text.substring(dot + 1, text.length() - 1);
      text = text.substring(0, dot < 0 ? text.length() - 1 : dot) + "." + (fraction + "000").substring(0, 3) + "Z";
    }

    return super.parse(text, pos);
  }
}
