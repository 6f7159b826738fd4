package com.draroto.svnfeeder.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utilities for date management
 * <p/>
 */
public class DateUtil {
    private static final TimeZone tz = TimeZone.getTimeZone("UTC");
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Returns a UTC String representation of the provided date
     *
     * @param d date
     * @return UTC string representation of the date
     */
    public static String formatDateUtcIso8601(Date d) {
        // Zone is set on each call on the shared formatter; output ends in a literal Z with
        // milliseconds.
        df.setTimeZone(tz);
        return df.format(d);
    }

    /**
     * Adds nbMinutes to the d date and return it
     *
     * @param d         date
     * @param nbMinutes number of minutes to add
     * @return new date that is nbMinutes later
     */
    public static Date addMinutesToDate(Date d, long nbMinutes) {
        long t = d.getTime();
        return new Date(t + (nbMinutes * ONE_MINUTE_IN_MILLIS));
    }

    /**
     * Adds nbDays to the d date and return it
     *
     * @param d       date
     * @param nbDays  number of days to add
     * @return new date that is nbDays later
     */
    public static Date addDaysToDate(Date d, long nbDays) {
        // One day is 1440 minutes: 2 days gives 2880 minutes, 172,800,000 ms. Negative counts move
        // backwards.
        return addMinutesToDate(d, nbDays * 24 * 60);
    }

}
