/*
 * Renders a Date, LocalDate or LocalDateTime as a phrase relative to the system clock, such as "3
 * hours ago" or "tomorrow"; parsing is not supported. format converts the value to a Date.
 * formatWorker then rounds the gap to whole seconds and picks a wording from a ladder of
 * thresholds, using numFormat to spell small counts. The past suffix is fixed, while the future
 * suffix can be replaced or set to null through setFutureTerm.
 */
package com.nortetix.format;

import com.nortetix.shared.StringUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Date formatter that formats a date relative to the current date, e.g. "5 days ago"
 * or "3 hours ago".
 */
public class RelativeDateFormat extends Format {

    private final String pastTerm = "ago";
    /**
     * May be null through setFutureTerm; formatWorker passes it through
     * StringUtils.emptyStringForNull before use.
     */
    private String futureTerm = "from now";

    @Override
    public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
        if (toAppendTo == null) {
            reportNull(0);
        }
        if (pos == null) {
            reportNull(1);
        }
        Date dateObject;
        if (obj instanceof Date) {
            dateObject = (Date)obj;
        }
        else if (obj instanceof LocalDate) {
            LocalDate localDate = (LocalDate)obj;
            // A LocalDate is taken as noon in the system zone, so today's date reads as hours from
            // now in the morning and hours ago in the afternoon.
            dateObject = Date.from(ZonedDateTime.of(localDate, LocalTime.NOON, ZoneId.systemDefault()).toInstant());
        }
        else if (obj instanceof LocalDateTime) {
            dateObject = Date.from(((LocalDateTime)obj).atZone(ZoneId.systemDefault()).toInstant());
        }
        else {
            throw new IllegalArgumentException("Expected a java.util.Date or LocalDate or LocalDateTime, but received " + obj);
        }
        String str = formatWorker(dateObject);
        // The end index is the length of this phrase alone and does not count text already in
        // toAppendTo.
        pos.setEndIndex(str.length());
        return toAppendTo.append(str);
    }

    private String formatWorker(Date date) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        long when = date.getTime();
        // Rounded to the nearest second; a negative value means the date is in the past.
        long seconds = Math.round((when - now) / 1000.0);
        boolean inThePast = seconds < 0;
        String term = StringUtils.emptyStringForNull(inThePast ? pastTerm : futureTerm);
        if (!StringUtils.isEmpty(term)) {
            // A suffix that does not start with whitespace gets one leading space, so "ago" is
            // appended as " ago".
            if (!Character.isWhitespace(term.charAt(0))) {
                term = " " + term;
            }
        }
        seconds = Math.abs(seconds);

        // less than a minute
        if (seconds < 60) {
            // Only the seconds, months and years branches spell counts through numFormat; minutes,
            // hours and days use digits.
            return seconds == 1 ? ("one second" + term) : (numFormat((int) seconds) + " seconds" + term);
        }
        // less than two minutes
        if (seconds < 120) {
            return "a minute" + term;
        }
        // less than 45 minutes
        long minutes = (seconds / 60);
        if (seconds < 2700) {
            return minutes + " minutes" + term;
        }
        // 45 minutes to 1.5 hours
        if (seconds < 5400) {
            return "an hour" + term;
        }

        // less than a day
        int hours = (int) (minutes / 60);
        if (seconds < 86400) {
            return hours + " hours" + term;
        }
        // Yesterday/Tomorrow
        if (seconds < (86400 * 2)) {
            // The suffix is not used in this branch.
            return inThePast ? "yesterday" : "tomorrow";
        }
        // less than 30 days
        int days = (hours / 24);
        if (seconds < (86400 * 30)) {
            return days + " days" + term;
        }

        // Months; approximate
        int months = (days / 30);
        if (seconds < (86400 * 30 * 12)) {
            return months <= 1 ? ("one month" + term) : (numFormat(months) + " months" + term);
        }
        // Years
        int years = (days / 365);
        return years <= 1 ? ("one year" + term) : (numFormat(years) + " years" + term);
    }

    private String numFormat(int howMany) {
        // 0 to 13 are spelled out in words; any other value, including a negative one, falls back
        // to digits.
        switch (howMany) {
            case 0:
                return "zero";
            case 1:
                return "one";
            case 2:
                return "two";
            case 3:
                return "three";
            case 4:
                return "four";
            case 5:
                return "five";
            case 6:
                return "six";
            case 7:
                return "seven";
            case 8:
                return "eight";
            case 9:
                return "nine";
            case 10:
                return "ten";
            case 11:
                return "eleven";
            case 12:
                return "twelve";
            case 13:
                return "thirteen";
            default:
                return String.valueOf(howMany);
        }
    }

    @Override
    public Object parseObject(String source, @NotNull ParsePosition pos) {
        if (pos == null) {
            reportNull(2);
        }
        // Rejects parsing every time, once the position has been checked for null.
        throw new UnsupportedOperationException("RelativeDateFormat does not support parsing text input");
    }

    public void setFutureTerm(@Nullable String futureTerm) {
        this.futureTerm = futureTerm;
    }

    public String getFutureTerm() {
        return futureTerm;
    }

    @SuppressWarnings("ALL")
    private static void reportNull(int kind) {
        String message = null;
        switch (kind) {
            case 1:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "pos", "com/nortetix/format/RelativeDateFormat", "format");
                break;
            case 2:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "pos", "com/nortetix/format/RelativeDateFormat", "parseObject");
                break;
            default:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "toAppendTo", "com/nortetix/format/RelativeDateFormat", "format");
                break;
        }
        throw new IllegalArgumentException(message);
    }
}
