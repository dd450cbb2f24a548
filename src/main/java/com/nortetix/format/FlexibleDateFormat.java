package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A single format is used for formatting, but any one of a number of formats can be specified for
 * parsing.
 */
@SuppressWarnings("UnusedDeclaration")
public class FlexibleDateFormat extends DateFormat {

    public static final String SHORT = "SHORT";
    public static final String MEDIUM = "MEDIUM";
    public static final String LONG = "LONG";

    private final DateFormat[] parsers;
    /**
     * Index of the parser that last succeeded. It changes on successful parses, so one instance
     * carries state between calls.
     */
    private int currentIndex;
    private final DateFormat formatObject;

    /**
     * An instance with reasonable defaults.
     */
    public FlexibleDateFormat() {
        // The first pattern that consumes the whole input wins, so this order decides how input
        // matching several patterns is read.
        this(new String[]{
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss",
                "EEE MMM dd HH:mm:ss zzz yyyy",
                "E, d MMM yyyy HH:mm:ss z",
                "M/d/yy hh:mm:ss a",
                "M/d/yyyy hh:mm:ss a",
                "M/d/yy HH:mm:ss", "M/d/yyyy HH:mm:ss", "M/d/yy", "M/d/yyyy",
                SHORT, MEDIUM, LONG,
                "MMMMM dd, yyyy",
                "MM.dd.yy",
                "MMMMMddyyyy",
                "yyyy-MM-dd",
        }, "M/d/yyyy");
    }

    /**
     * An instance that will parse using the provided strings.  Any string can also be
     * the words "SHORT", "MEDIUM" or "LONG" which correspond to their {@link DateFormat} counterparts.
     *
     * @param dateFormatStrings One or more date formats.
     */
    public FlexibleDateFormat(String... dateFormatStrings) {
        // The first parse format is also the output format. An empty array fails here with
        // ArrayIndexOutOfBoundsException before the check in the next constructor.
        this(dateFormatStrings, dateFormatStrings[0]);
    }

    /**
     * An instance with a specialized way to format Dates using a second string parameter.
     *
     * @param parseStrings Date formats that should parse.  Any string can also be the words "SHORT", "MEDIUM" or "LONG"
     *                     which correspond to their {@link DateFormat} counterparts. The formats are tried in the order
     *                     they are specified here.
     * @param formatStrings The format to use for the {@link #format(Date, StringBuffer, FieldPosition)} method.
     */
    @SuppressWarnings("MagicConstant")
    public FlexibleDateFormat(String[] parseStrings, String formatStrings) {
        if (parseStrings == null || parseStrings.length == 0) {
            throw new IllegalArgumentException("No parseStrings specified.");
        }
        parsers = new SimpleDateFormat[parseStrings.length];
        for (int i = 0; i < parseStrings.length; i++) {
            String eachString = parseStrings[i];
            DateFormat eachFormat = null;
            // Entries must not be null, because switching on a null string throws
            // NullPointerException.
            switch (eachString) {
                case SHORT:
                    eachFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                    break;
                case MEDIUM:
                    eachFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    break;
                case LONG:
                    eachFormat = DateFormat.getDateInstance(DateFormat.LONG);
                    break;
                default:
                    eachFormat = new SimpleDateFormat(eachString);
                    break;
            }
            parsers[i] = eachFormat;

        }

        // The SHORT, MEDIUM and LONG words are not recognised here. The string is always taken as
        // a SimpleDateFormat pattern.
        formatObject = new SimpleDateFormat(formatStrings);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return formatObject.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        try {
            // Only the text from pos onward is parsed, and success moves pos to the end. On
            // failure null is returned and pos is left as it was.
            Date result = tryToParseDate(pos == null ? source : source.substring(pos.getIndex()));
            if (pos != null) {
                pos.setIndex(source.length());
            }
            return result;
        }
        catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Date parse(String source) throws ParseException {
        return tryToParseDate(source);
    }

    private Date tryToParseDate(String dateString) throws ParseException {
        // The cached parser is tried first. When it fails, the whole list is tried again from
        // index 0, the cached parser included.
        if (currentIndex > 0) {
            try {
                return parseWhole(parsers[currentIndex], dateString);
            }
            catch (ParseException e) {
                // On with the trying
                currentIndex = 0;
            }
        }

        ParseException lastException = null;
        for (int i = 0; i < parsers.length; i++) {
            DateFormat eachFormat = parsers[i];
            try {
                Date result = parseWhole(eachFormat, dateString);
                currentIndex = i;
                return result;
            } catch (ParseException e) {
                lastException = e;
            }
        }
        // The constructor rejects an empty list, so the loop ran and set lastException. Only the
        // last parser's error is reported.
        assert lastException != null;
        throw lastException;
    }

    private static Date parseWhole(DateFormat format, String dateString) throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        Date result = format.parse(dateString, pos);
        // A prefix match is rejected. For example, "2020-01-02 x" stops short of the end under
        // "yyyy-MM-dd". The error offset takes the larger of errorIndex, which is -1 when unset,
        // and index.
        if (result == null || pos.getIndex() != dateString.length()) {
            throw new ParseException("Unparseable date: \"" + dateString + "\"", Math.max(pos.getErrorIndex(), pos.getIndex()));
        }
        return result;
    }
}
