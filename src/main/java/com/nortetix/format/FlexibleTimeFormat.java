/*
 * Parses loosely written times of day into LocalTime by normalizing the text and trying a fixed
 * list of formatters in order, and formats a LocalTime as ISO text. The ParsePosition overload of
 * parseObject wraps parseLocalTime and turns any failure into a null result with an error index.
 * The one-argument overload relies on java.text.Format to turn that failure into a ParseException.
 */
package com.nortetix.format;

import com.nortetix.shared.StringUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Format for times represented by objects of type {@link java.time.LocalTime}.
 */
public class FlexibleTimeFormat extends Format {

    /**
     * Tried from top to bottom and the first success wins, so the ISO and locale styles take
     * precedence over the compact patterns after them.
     */
    private final DateTimeFormatter[] formatters = {
            DateTimeFormatter.ISO_TIME,
            DateTimeFormatter.ISO_LOCAL_TIME,
            DateTimeFormatter.ofLocalizedTime(FormatStyle.FULL),
            DateTimeFormatter.ofLocalizedTime(FormatStyle.LONG),
            DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM),
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT),
            DateTimeFormatter.ofPattern("hmma"),
            DateTimeFormatter.ofPattern("hmma"),
            DateTimeFormatter.ofPattern("ha"),
            DateTimeFormatter.ofPattern("h:mma"),
            DateTimeFormatter.ofPattern("h:mma"),
            DateTimeFormatter.ofPattern("h:mm:ssa"),
            DateTimeFormatter.ofPattern("h:mm:ssa"),
            DateTimeFormatter.ofPattern("Hmmss"),
            DateTimeFormatter.ofPattern("Hmm"),
            DateTimeFormatter.ofPattern("H"),
            DateTimeFormatter.ofPattern("H"),
            DateTimeFormatter.ofPattern("H:mm:ss"),
            DateTimeFormatter.ofPattern("H:mm"),
    };

    @Override
    public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
        if (toAppendTo == null) {
            reportNull(0);
        }
        if (pos == null) {
            reportNull(1);
        }
        // obj must be a LocalTime; for example, 14:30 is appended as "14:30:00".
        String formatted = ((LocalTime)obj).format(DateTimeFormatter.ISO_TIME);
        return toAppendTo.append(formatted);
    }

    @Override
    public LocalTime parseObject(String source) throws ParseException {
        return (LocalTime)super.parseObject(source);
    }

    @Override
    public LocalTime parseObject(String source, @NotNull ParsePosition pos) {
        if (pos == null) {
            reportNull(2);
        }
        try {
            LocalTime parsed = parseLocalTime(source == null ? null : source.substring(pos.getIndex()));
            // Success consumes the rest of the source; a null source reaches the catch through
            // source.length() and yields null.
            pos.setIndex(source.length());
            return parsed;
        }
        catch (Exception e) {
            // The index is left where it was, so Format.parseObject(String), which starts at 0,
            // sees no progress and throws ParseException.
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    @Nullable
    public LocalTime parseLocalTime(@Nullable String s) {
        // Spaces are removed and letters are upper-cased, so " 3:45 pm" becomes "3:45PM" before
        // the AM/PM patterns see it. Null or empty text returns null rather than throwing.
        s = s == null ? null : s.replaceAll(" ", "").toUpperCase();
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        for (DateTimeFormatter f : formatters) {
            try {
                return LocalTime.parse(s, f);
            }
            catch (Exception e) {
                continue;
            }

        }
        // Reached only after every formatter has failed; the message shows the normalized text.
        throw new RuntimeException("Could not parse time " + s);
    }

    @SuppressWarnings("ALL")
    private static void reportNull(int kind) {
        String message = null;
        switch (kind) {
            case 1:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "pos", "com/nortetix/format/FlexibleTimeFormat", "format");
                break;
            case 2:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "pos", "com/nortetix/format/FlexibleTimeFormat", "parseObject");
                break;
            default:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "toAppendTo", "com/nortetix/format/FlexibleTimeFormat", "format");
                break;
        }
        throw new IllegalArgumentException(message);
    }
}
