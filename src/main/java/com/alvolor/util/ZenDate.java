/*
 * Converts between Date, Calendar and text in explicit time zones. Parsing is strict and reads the
 * text as wall time in the given zone, with the system-zone variant taking its zone from Zen.
 * Formatting uses the calendar's own zone.
 */
package com.alvolor.util;

import com.atlassian.confluence.core.TimeZone;
import com.alvolor.core.Zen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class ZenDate {

  /**
   * Calendar.getInstance carries the JVM's default zone and locale, so fields read from the result
   * are in that zone.
   */
  public static Calendar toCalendar(Date aDate) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(aDate);
    return calendar;
  }

  public static Date parseDateForSystemTimeZone(String pattern, String text) throws ParseException {
    return parseDateForTimeZone(pattern, text, Zen.getSystemTimeZone());
  }

  /**
   * Parses strictly, so a null text or an out-of-range field such as hour 25 throws.
   */
  public static Date parseDateForTimeZone(String pattern, String text, TimeZone timeZone) throws ParseException {
    if (text == null) {
      throw new ParseException("No date given for " + pattern, 0);
    }
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    // Lenient parsing would roll "20271220 2500" over to 01:00 on the 21st; strict parsing throws
    // a ParseException instead.
    format.setLenient(false);
    // The zone is set before parsing, so the same text gives different instants in different
    // zones.
    format.setTimeZone(timeZone.getWrappedTimeZone());
    return format.parse(text);
  }

  /**
   * Formats as yyyy-MM-dd in the calendar's own zone.
   */
  public static String formatSimpleDate(Calendar aCalendar) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    format.setTimeZone(aCalendar.getTimeZone());
    return format.format(aCalendar.getTime());
  }
}
