/*
 * Lists events over a span of months, weeks or days. It first runs the EventCalendarMacro execute
 * for its context entries and ignores the string it returns, then builds a CalendarRange from
 * unit, offset and duration in the user's time zone. It collects the matching event pages for the
 * resolved labels and sorts them before rendering the list template.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarRange;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.events.model.EventTitleAlphabeticalComparator;
import com.alvolor.model.CreateDateSortOrder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventListMacro extends EventCalendarMacro {


  private static final String TEMPLATE_NAME = "zen-events/templates/event-list.vm";

  public static final List<String> VALID_UNITS = Arrays.asList("month", "week", "day");

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);

    // The first unnamed argument picks the unit, defaulting to week.
    String timeUnit = stringValue("0", "week");
    if (!VALID_UNITS.contains(timeUnit)) {
      throw new MacroExecutionException("Invalid time unit: " + timeUnit + ". Must be month, week, or day.");
    }

    int offset = integerValue("offset", 0);
    int duration = integerValue("duration", 1);

    CalendarRange range = new CalendarRange(timeUnit, offset, duration, Zen.getUserTimeZone());

    Space eventSpace = getEventSpace();

    List<String> labels = getCalendarLabelNames();
    if (labels.isEmpty() && !shouldMatchLabels()) {
      labels = CalendarUtils.getCalendarLabels(eventSpace);
    }

    // Months are stepped by month, while weeks and days are stepped by day.
    int period = timeUnit.equals("month") ? Calendar.MONTH : Calendar.DATE;

    // A week span is counted in days, e.g. duration 2 with unit week gives 14 day steps.
    int periods = timeUnit.equals("week") ? duration * 7 : duration;

    List eventPages = CalendarUtils.getEventPages(eventSpace, range, period, periods, labels);

    String sortOrder = stringValue("sort", "date ascending");


    // Any sort value other than the two date orders, including a misspelling, falls back to
    // alphabetical title order.
    if (sortOrder.equals("date ascending")) {
      Collections.sort(eventPages, new CreateDateSortOrder());
    } else if (sortOrder.equals("date descending")) {
      Collections.sort(eventPages, new CreateDateSortOrder(true));
    } else {
      Collections.sort(eventPages, EventTitleAlphabeticalComparator.getInstance());
    }

    velocityContextAdd("blogs", eventPages);

    return renderTemplate(getTemplate());
  }


  public String getTemplate() {
    return TEMPLATE_NAME;
  }

}
