/*
 * Shows the details of the event page named by event-page, together with a startDate pointing at
 * the first day of the event's month and the space's calendar labels and settings.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarEvent;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.macros.NoBodyMacro;

import java.util.Calendar;
import java.util.Map;

public class EventDetailsMacro extends NoBodyMacro {

  private static final String TEMPLATE_NAME = "zen-events/templates/event-details.vm";

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);

    AbstractPage eventPage = pageFromValue("event-page");
    CalendarEvent event = new CalendarEvent(eventPage);

    velocityContextAdd("event", event);

    Calendar startDate = event.getFrom();

    // Difference of raw offsets between user and system time zones, e.g. user at +2h and system at
    // 0 gives +7200000 ms; raw offsets leave daylight saving out.
    int systemTimeOffset = CalendarUtils.getUserTimeZone().getWrappedTimeZone().getRawOffset() - CalendarUtils.getSystemTimeZone().getWrappedTimeZone().getRawOffset();
    // The start is shifted before its month is taken, so an event near a month boundary lands in
    // the month the user sees.
    startDate.add(Calendar.MILLISECOND, systemTimeOffset);

    // Formatted as yyyy-MM-dd, the pattern EventCalendarMacro parses from its startDate request
    // parameter.
    velocityContextAdd("startDate", Zen.getSystemDateFormatter().formatGivenString("yyyy-MM-dd", CalendarUtils.getFirstDayOfMonth(startDate).getTime()));

    velocityContextAdd("calendars", CalendarUtils.getCalendarLabels(getSpace()));
    velocityContextAdd("calendarNames", CalendarUtils.getCalendarSettings(getSpace()));

    return renderTemplate(getTemplate());
  }


  public String getTemplate() {
    return TEMPLATE_NAME;
  }


}
