/*
 * Renders a month, week or day event calendar. execute validates the view, publishes display
 * settings, an optional rendered footer page and the calendars to show, then builds one
 * MonthlyCalendar per month, starting from the startDate request parameter or the current month.
 * Subclasses call this execute for its context entries, and getTemplate decides which template it
 * renders.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.events.model.MonthlyCalendar;
import com.alvolor.macros.ZenBaseMacro;
import com.alvolor.util.ZenDate;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class EventCalendarMacro extends AbstractEventMacro {


  private static final String TEMPLATE_NAME = "zen-events/templates/event-calendar.vm";

  public static final String START_DATE_PARAM = "startDate";
  public static final List<String> VALID_VIEWS = Arrays.asList("month", "week", "day");

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);

    // Parameter 0 is the first unnamed macro argument; any value outside VALID_VIEWS stops
    // rendering with an error.
    String view = stringValue("0", "month");
    if (!VALID_VIEWS.contains(view)) {
      throw new MacroExecutionException("Invalid view: " + view + ". Calendar view type must be month, week, or day.");
    }

    velocityContextAdd("view", view);
    velocityContextAdd("details", stringValue("details", "list"));
    velocityContextAdd("startTime", integerValue("start-time", 6));
    velocityContextAdd("stopTime", integerValue("stop-time", 20));

    // pageFromValue is looked up reflectively; failures are logged and the footer is skipped.
    AbstractPage footerPage = null;
    try{
      // Looks up the overload taking a String and an AbstractPage, passing null as the second
      // argument; if lookup or invocation fails, footerPage stays null.
      Method method = ZenBaseMacro.class.getDeclaredMethod("pageFromValue", new Class[]{String.class, AbstractPage.class});
      footerPage = (AbstractPage) method.invoke(this, new Object[]{"events-footer", null});
    }catch (Exception e){
      Zen.logError("Failed to invoke pageFromValue using reflect.", e);
    }

    if(footerPage!=null){
      velocityContextAdd("events-footer", Zen.render(footerPage));
    }


    // The start comes from the HTTP request rather than macro parameters; unparseable text is
    // logged and the current month is kept.
    String startDate = Zen.getHttpRequestParameter(START_DATE_PARAM);
    Calendar nextMonth = CalendarUtils.getFirstDayOfThisMonth();

    try {
      if (Zen.isSet(startDate)) {
        Calendar start = ZenDate.toCalendar(ZenDate.parseDateForSystemTimeZone("yyyy-MM-dd", startDate));
        // Year, month and day overwrite the first-of-month default, so a day other than the first
        // is kept as given.
        nextMonth.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
      }
    } catch (ParseException e) {
      Zen.logError("Unable to parse start date in parameter: " + startDate);
    }


    Space eventSpace = getEventSpace();

    List<String> labels = getCalendarLabelNames();
    // An empty list falls back to every calendar of the event space only when labels are not
    // matched from the page; with match-labels set it stays empty.
    if (labels.isEmpty() && !shouldMatchLabels()) {
      labels = CalendarUtils.getCalendarLabels(eventSpace);
    }
    velocityContextAdd("calendars", labels);
    velocityContextAdd("calendarNames", CalendarUtils.getCalendarSettings(eventSpace));
    List months = new ArrayList();

    // Printing is detected by the action name containing pdf; only then does months-on-pdf apply,
    // so other views show one month.
    boolean isPrinting = getActionName().toLowerCase().contains("pdf");
    velocityContextAdd("isPrinting", isPrinting);
    int max = isPrinting ? integerValue("months-on-pdf", 1) : 1;

    for (int i = 0; i < max; i++) {
      months.add(new MonthlyCalendar(eventSpace, nextMonth, labels));
      // The same Calendar is advanced after each month is built, e.g. months-on-pdf 3 yields the
      // start month and the next two.
      nextMonth.add(Calendar.MONTH, 1);
    }

    velocityContextAdd("months", months);

    return renderTemplate(getTemplate());
  }

  public String getTemplate() {
    return TEMPLATE_NAME;
  }

}
