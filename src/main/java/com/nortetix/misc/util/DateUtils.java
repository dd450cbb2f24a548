package com.nortetix.misc.util;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils
{
    /**
     * Times are milliseconds after UTC midnight, and both ends are inclusive. A start later than
     * the end means the window wraps midnight. For 22:00 to 02:00, the end 7200000 becomes
     * 93600000 and 01:00 (3600000) becomes 90000000, so 01:00 matches.
     */
    public static boolean isTimeBetween(long startTime, long endTime, Date dateToCheck)
    {
        final Calendar calendarDateToCheck = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendarDateToCheck.setTime(dateToCheck);

        // Copy the year, month, and day from dateToCheck
        final GregorianCalendar onlyDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        onlyDate.setTimeInMillis(0); // zero hour/minute/second/millis
        onlyDate.set(Calendar.YEAR, calendarDateToCheck.get(Calendar.YEAR));
        onlyDate.set(Calendar.MONTH, calendarDateToCheck.get(Calendar.MONTH));
        onlyDate.set(Calendar.DAY_OF_MONTH, calendarDateToCheck.get(Calendar.DAY_OF_MONTH));

        // Pull the time from the provided date from the base date we just created
        long timeToCheck = dateToCheck.getTime() - onlyDate.getTimeInMillis();

        // Ensure that the provided parameters are in order
        if(startTime > endTime)
            endTime += 86400000L; // ms in a day
        if(timeToCheck < startTime)
            timeToCheck += 86400000L; // ms in a day

        return (timeToCheck >= startTime && timeToCheck <= endTime);
    }


    /**
     * The time of day is read in the system default zone, not UTC. Equal start and end take the
     * wrapping branch, so every time matches.
     */
    public static boolean isTimeBetween(LocalTime startTime, LocalTime endTime, Date dateToCheck)
    {
        final LocalTime timeToCheck = dateToCheck.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();

        final boolean isStartTimeBeforeEnd = startTime.compareTo(endTime) < 0;
        final boolean isCheckAfterStart    = timeToCheck.compareTo(startTime) >= 0;
        final boolean isCheckBeforeEnd     = timeToCheck.compareTo(endTime) <= 0;

        if(isStartTimeBeforeEnd)
            return isCheckAfterStart && isCheckBeforeEnd;
        else
            return isCheckAfterStart || isCheckBeforeEnd;
    }
}
