package com.nortetix.fm;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for converting FileMaker dates, times, and timestamps to standard Java values such as Sql(time),
 * Sql(date), and GregorianCalendar.
 */
public class FMDateUtils
{
    /**
     * Seconds added to a Unix time to get a FileMaker timestamp, so a FileMaker timestamp equal to
     * this value converts to 0 ms before any time zone adjustment.
     */
    private static final long FM_TIMESTAMP_EPOCH = 62135596800L;
    private static final long FM_MILLISECONDS_EPOCH = FM_TIMESTAMP_EPOCH * 1000L;
    /**
     * Day number that fmDateNumberToSqlDate maps to day 0 of the Unix epoch in UTC; fmDate 719164
     * gives the following day.
     */
    private static final int FM_DATE_EPOCH = 719163;

    /**
     * Convert a FileMaker timestamp field value or the result of
     * GetAsNumber(TimeStamp) to milliseconds.
     *
     * @param fmTimestamp FileMaker timestamp value.
     * @return the result of GetAsNumber(TimeStamp) as milliseconds or the value of the
     * FileMaker timestamp field as milliseconds.
     */
    public static long fmTimestampNumberToMilliseconds(long fmTimestamp)
    {
        // Uses the JVM default time zone with no clock adjustment.
        return fmTimestampNumberToMilliseconds(fmTimestamp, TimeZone.getDefault(), null);
    }

    /**
     * Utility to expose fmTimestampNumberToMilliseconds without the differential GMT correction provided by
     * <pre>fmTimestampNumberToMilliseconds</pre>
     *
     * Only the FileMaker epoch is subtracted; no time zone adjustment is applied.
     */
    public static long fmTimestampMillisecondsToMilliseconds(long fmMilliseconds)
    {
        // Both the input and the result are in milliseconds, and local-to-UTC correction is left
        // to the caller.
        return fmMilliseconds - FM_MILLISECONDS_EPOCH;
    }

    /**
     * Detailed version of fmTimestampNumberToMilliseconds with an explicit time zone and clock adjustment.
     *
     * @param fmTimestamp FileMaker timestamp value
     * @param clockAdjustMilliseconds clock adjustment, only applied when no time zone is given
     * @param tz time zone of the timestamp, or null to use the JVM default time zone
     * @return milliseconds since unix epoch
     */
    public static long fmTimestampNumberToMilliseconds(final long fmTimestamp, final @Nullable TimeZone tz, @Nullable Long clockAdjustMilliseconds)
    {
        long gmtAdjustmentMillis;

        // A null adjustment counts as zero so that the sums below never unbox null.
        clockAdjustMilliseconds = clockAdjustMilliseconds == null ? 0 : clockAdjustMilliseconds;

        // First approximation to allow getOffset to work
        if (tz == null)
            gmtAdjustmentMillis = -1 * (TimeZone.getDefault().getOffset(0) + clockAdjustMilliseconds);
        else
            gmtAdjustmentMillis = -1 * (tz.getOffset(0));

        // The offset at Unix time 0 ignores daylight saving, so this first result can be off by
        // the DST amount.
        long numMilliSecondsGmt = fmTimestamp * 1000 + gmtAdjustmentMillis;

        long differenceMillis = numMilliSecondsGmt - FM_MILLISECONDS_EPOCH;

        // Only the offset taken at this approximate instant matters; the value itself is not
        // returned.
        Date date = new Date(differenceMillis); // First approximation to allow getOffset to work

        // This time use the date to provide Daylight Saving Time adjustments:
        if (tz == null)
            gmtAdjustmentMillis = -1 * (TimeZone.getDefault().getOffset(date.getTime()) + clockAdjustMilliseconds);
        else
            gmtAdjustmentMillis = -1 * ( tz.getOffset(date.getTime()) );

        // Repeats the calculation with the offset for the approximate instant, so timestamps
        // inside daylight saving time get the DST offset. Example: with an offset of +3600000 ms,
        // the result is 3600000 ms earlier than the plain epoch difference.
        long numMillisSecondsGmt = fmTimestamp * 1000 + gmtAdjustmentMillis;

        return numMillisSecondsGmt - FM_MILLISECONDS_EPOCH;
    }

    /**
     * Utility method to convert from milliseconds since java epoch to a FileMaker timestamp.
     */
    public static long millisecondsToFMTimestamp(long javaSqlTimestamp)
    {
        return millisecondsToFMTimestamp(javaSqlTimestamp, TimeZone.getDefault());
    }

    /**
     * Timezone-explicit version of millisecondsToFMTimestamp.
     *
     * @param javaSqlTimestamp milliseconds since unix epoch
     * @param tz FileMaker timezone, or null for no adjustment
     * @return FileMaker timestamp in seconds.
     */
    public static long millisecondsToFMTimestamp(final long javaSqlTimestamp, final @Nullable TimeZone tz)
    {
        // A null zone treats the Unix time as already being FileMaker local time.
        int gmtAdjustmentSeconds;

        if (tz == null)
            gmtAdjustmentSeconds = 0;
        else
            gmtAdjustmentSeconds = -1 * (tz.getOffset(javaSqlTimestamp) / 1000);

        // The offset is negated and then subtracted, so it is added: +3600000 ms adds 3600
        // seconds. Any sub-second milliseconds are discarded.
        return javaSqlTimestamp / 1000L - gmtAdjustmentSeconds + FM_TIMESTAMP_EPOCH;
    }

    /**
     * Convert a FileMaker date field value to a java.sql.Date object.
     *
     * @param fmDate a FileMaker date field value
     * @return java.sql.Date representing the date.
     */
    public static java.sql.Date fmDateNumberToSqlDate(int fmDate)
    {
        GregorianCalendar gc = new GregorianCalendar();

        // Working in UTC keeps the day count from shifting with the JVM default zone.
        gc.setTimeZone(TimeZone.getTimeZone("UTC"));
        gc.setTimeInMillis(0);
        int rawDiffDays = fmDate - FM_DATE_EPOCH;
        // Days are added through the calendar, so the result is midnight UTC of the target day.
        gc.add(GregorianCalendar.DAY_OF_MONTH, rawDiffDays);
        return new java.sql.Date(gc.getTimeInMillis());
    }

    /**
     * Convert a {@link java.sql.Date} to a FileMaker date value for search / dml statement
     *
     * @param javaSqlDate the date to convert
     * @return int representing the date.
     */
    public static int sqlDateToFMDate(java.sql.Date javaSqlDate)
    {
        long intermediateValue = javaSqlDate.getTime();
        // Assumes a time at midnight UTC, which is what fmDateNumberToSqlDate produces, so the
        // division leaves no remainder.
        int backToRawDiffDays = (int) (intermediateValue / (24 * 60 * 60 * 1000));
        int backToFmDate = backToRawDiffDays + FM_DATE_EPOCH;

        return backToFmDate;
    }
    

    /**
     * Convert a FileMaker time field value to java.sql.Time.
     *
     * @param fmTime a FileMaker time field value
     * @return a java.sql.Time representing the time.
     */
    public static Time fmTimeNumberToSqlTime(double fmTime)
    {
        return fmTimeNumberToSqlTime(fmTime, TimeZone.getDefault());
    }

    /**
     * Convert a FileMaker time field value to java.sql.Time.
     *
     * @param fmTime a fileMaker time field
     * @param tz FileMaker timezone
     * @return a java.sql.Time in milliseconds
     */
    private static Time fmTimeNumberToSqlTime(final double fmTime, final TimeZone tz)
    {
        // Stored as an int of milliseconds, so values up to about 596 hours of seconds fit.
        int time = (int) (fmTime * 1000.0);
        // Uses the offset at Unix time 0, so daylight saving time is never applied here. Example:
        // with a +1 hour zone, 3600 seconds gives Time(0).
        time -= tz.getOffset(0L);
        return new Time(time);
    }

    /**
     * Convert a java.sql.Time to seconds since midnight.
     *
     * @param javaSqlTime the time to convert
     * @return seconds since midnight in the default time zone
     */
    public static double sqlTimeToFMTime(Time javaSqlTime)
    {
        return sqlTimeToFMTime(javaSqlTime, TimeZone.getDefault());
    }

    /**
     * Inverse of fmTimeNumberToSqlTime: adds back the offset at Unix time 0 and returns seconds,
     * possibly fractional.
     */
    public static double sqlTimeToFMTime(Time javaSqlTime, TimeZone destinationTimeZone)
    {
        int adjustedTime = destinationTimeZone.getOffset(0L);
        return (javaSqlTime.getTime() + adjustedTime) / 1000.0;
    }

    /**
     * Convert a FileMaker date or timestamp string to a GregorianCalendar.
     *
     * @return a GregorianCalendar representing the date or timestamp.
     */
    public static GregorianCalendar getGregorianCalendarForFMDate(String fmDate)
            throws ParseException
    {
        Date date;
        SimpleDateFormat sdfTs = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        // Uses a 24-hour clock, unlike the format with seconds.
        SimpleDateFormat sdfTsNoSeconds = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        SimpleDateFormat sdfD = new SimpleDateFormat("MM/dd/yyyy");

        // First try the timestamp format:
        try
        {
            // The longest format must be tried first, because SimpleDateFormat.parse accepts text
            // left over after a match. The date-only format would accept a full timestamp and drop
            // its time. All formats parse in the JVM default zone.
            date = sdfTs.parse(fmDate);
        }
        catch (ParseException ex)
        {
            // Second try the timestamp format with no seconds:
            try
            {
                date = sdfTsNoSeconds.parse(fmDate);
            }
            catch (ParseException ex1)
            {
                // Its ParseException is passed on to the caller when none of the formats match.
                date = sdfD.parse(fmDate);
            }
        }

        GregorianCalendar gc = new GregorianCalendar();

        gc.setTimeInMillis(date.getTime());

        return gc;
    }
}
