/*
 * Static helpers that format and parse dates with fixed patterns: slash-separated day and
 * date-time, ISO-style date and date-time, hour-minute and clock times, and single fields. They
 * also provide a current-time factory and a day shift. Each pattern is one shared static
 * SimpleDateFormat using the default time zone and locale, so every call reuses the same formatter
 * instance.
 */
package com.ralderia.security.rms.template;

import com.ralderia.app.util.LogUtil;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils
{
    /**
     * Slash-separated date with 24-hour time, read only by parseDateTime.
     */
    private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private static DateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Literal T between date and time, minute precision and no zone, used for both formatting and
     * parsing.
     */
    private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    private static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat yearFormat = new SimpleDateFormat("yyyy");
    private static DateFormat monthFormat = new SimpleDateFormat("MM");
    private static DateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    private static DateFormat clockFormat = new SimpleDateFormat("HH:mm:ss");
    private static DateFormat hourFormat = new SimpleDateFormat("HH");
    private static DateFormat minuteFormat = new SimpleDateFormat("mm");
    private static DateFormat secondFormat = new SimpleDateFormat("ss");
    
    public static Date now()
    {
        return new Date();
    }
    
    /**
     * Works in whole seconds: the time is divided by 1000, days times 86,400 is added, and the sum
     * is multiplied back, so any milliseconds are dropped. Example: days = 2 adds 172,800 seconds.
     * The passed Date is changed in place and returned. A null date throws inside the try and
     * yields null.
     */
    public static Date addDays(Date date, int days)
    {
        try
        {
            date.setTime((date.getTime() / 1000 + days * 24 * 60 * 60) * 1000);
            return date;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            return null;
        }
    }
    
    public static String formatDay(Date date)
    {
        return dayFormat.format(date);
    }
    
    public static String formatDateTimeIso(Date date)
    {
        return isoDateTimeFormat.format(date);
    }

    public static String formatTime(Date date)
    {
        return timeFormat.format(date);
    }

    /**
     * The ParsePosition form returns null instead of throwing when the text does not match, and
     * ignores text after the matched prefix. The other parse methods behave the same way.
     */
    public static Date parseDay(String day)
    {
        ParsePosition pos = new ParsePosition(0);
        return dayFormat.parse(day,pos);
    }

    /**
     * Only hour and minute are read, so the result falls on the formatter's default base day.
     */
    public static Date parseTime(String time)
    {
        ParsePosition pos = new ParsePosition(0);
        return timeFormat.parse(time,pos);
    }
    
    public static Date parseDateTime(String datetime)
    {
        ParsePosition pos = new ParsePosition(0);
        return dateTimeFormat.parse(datetime,pos);
    }
    
    public static Date parseDateTimeIso(String datetime)
    {
        ParsePosition pos = new ParsePosition(0);
        return isoDateTimeFormat.parse(datetime,pos);
    }
    
    public static String formatDate(Date date)
    {
        return isoDateFormat.format(date);
    }

    public static String formatYear(Date date)
    {
        return yearFormat.format(date);
    }

    public static String formatMonth(Date date)
    {
        return monthFormat.format(date);
    }
    
    public static String formatDayOfMonth(Date date)
    {
        return dayOfMonthFormat.format(date);
    }

    public static String formatClock(Date date)
    {
        return clockFormat.format(date);
    }

    public static String formatHour(Date date)
    {
        return hourFormat.format(date);
    }

    public static String formatMinute(Date date)
    {
        return minuteFormat.format(date);
    }

    public static String formatSecond(Date date)
    {
        return secondFormat.format(date);
    }
}
