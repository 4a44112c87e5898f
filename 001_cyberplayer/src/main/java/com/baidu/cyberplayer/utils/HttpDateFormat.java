/*
 * Renders a supplied Calendar in the form "Day, DD Mon YYYY HH:MM:SS GMT" using fixed English day
 * and month abbreviations. The fields are read in the calendar's own time zone, so the literal "
 * GMT" suffix only matches the output when the caller has set that zone.
 */
package com.baidu.cyberplayer.utils;

import java.util.Calendar;

public class HttpDateFormat {
    private Calendar calendar;

    public HttpDateFormat( Calendar c ) {
        calendar = c;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    private static final String [] MONTHS = {
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec"
    };

    /**
     * Calendar.MONTH is zero-based (January is 0), so it indexes MONTHS directly; values outside
     * 0..11 give an empty string.
     */
    public static final String getMonthName( int month ) {
        if( month < 0 || month >= 12 ) {
            return "";
        }
        return MONTHS[ month ];
    }

    private static final String [] DAYS = {
        "Sun",
        "Mon",
        "Tue",
        "Wed",
        "Thu",
        "Fri",
        "Sat",
    };

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the pre-decrement maps it onto
     * the zero-based DAYS; e.g. 2 becomes 1, "Mon". Out-of-range input gives an empty string.
     */
    public static final String getDayName( int day ) {
        if( --day < 0 || day >= 7 ) {
            return "";
        }

        return DAYS[ day ];
    }

    /**
     * Only values below 10 get a leading zero, so 7 becomes "07" while 123 stays "123".
     */
    public static final String padTwo( int value ) {
        String sout = "";
        if( value < 10 ) {
            sout += "0";
        }
        sout += Integer.toString( value );
        return sout;
    }

    public String toHttpDate() {
        Calendar c = getCalendar();

        return getDayName( c.get( Calendar.DAY_OF_WEEK ) ) + ", " +
                padTwo( c.get( Calendar.DATE ) ) + " " +
                getMonthName( c.get( Calendar.MONTH ) ) + " " +
                Integer.toString( c.get( Calendar.YEAR )) + " " +
                padTwo( c.get( Calendar.HOUR_OF_DAY ) ) + ":" +
                padTwo( c.get( Calendar.MINUTE ) ) + ":" +
                padTwo( c.get( Calendar.SECOND ) ) + " GMT";
        
    }
}
