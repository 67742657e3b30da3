/*
 * Holds the calendar fields of a moment, with the month counted from 1. fromMillis splits epoch
 * milliseconds using the default time zone, and toMillis rebuilds a timestamp from year through
 * second.
 */
package edu.evbetra.wrongbook.model;

import java.util.Calendar;
import java.util.Date;

public class DateFields {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    public static DateFields fromMillis(long millis) {
        DateFields fields = new DateFields();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        fields.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to make January 1.
        fields.month = calendar.get(Calendar.MONTH) + 1;
        fields.day = calendar.get(Calendar.DAY_OF_MONTH);
        fields.hour = calendar.get(Calendar.HOUR_OF_DAY);
        fields.minute = calendar.get(Calendar.MINUTE);
        fields.second = calendar.get(Calendar.SECOND);
        fields.millisecond = calendar.get(Calendar.MILLISECOND);
        return fields;
    }

    public long toMillis() {
        // The Date constructor wants years since 1900 and a month counted from 0, so year Y is
        // passed as Y - 1900 and month 1 as 0; it reads the fields in the default time zone.
        return new Date(year - 1900, month - 1, day, hour, minute, second).getTime();
    }
}
