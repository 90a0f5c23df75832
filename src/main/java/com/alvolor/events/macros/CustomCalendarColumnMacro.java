/*
 * Renders one column of the custom events view. execute publishes the preferred calendars, falling
 * back to every calendar label of the current space when that parameter is empty, and renders the
 * column template. getBlogs and getBlogPostsCalendar are public helpers not called here: one
 * filters the pages listed in page-ids, the other wraps a page list in a calendar for the current
 * date.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPostsCalendar;
import com.atlassian.renderer.v2.macro.MacroException;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.macros.NoBodyMacro;
import com.alvolor.util.ZenString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CustomCalendarColumnMacro extends NoBodyMacro{

  private static final String TEMPLATE_NAME = "zen-events/templates/custom-events-column.vm";

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);

    List<String> labels = ZenString.split(stringValue("preferred-calendars"));
    if(labels.isEmpty()){
      labels = CalendarUtils.getCalendarLabels(getSpace());
    }
    velocityContextAdd("preferred-calendars", labels);

    return renderTemplate(TEMPLATE_NAME);
  }


  /**
   * Starts from the pages named in page-ids and keeps those that pass all three filters in turn.
   */
  public List getBlogs() throws MacroException {
    List<AbstractPage> candidates = CalendarUtils.getPagesFromIds(stringValue("page-ids", ""));
    List<AbstractPage> eventPages = new ArrayList<AbstractPage>();
    String days = stringValue("days","").toUpperCase();
    List<String> calendars = ZenString.split(stringValue("calendars",""));
    List<String> notCalendars = ZenString.split(stringValue("not-calendars",""));

    for(AbstractPage eventPage: candidates){
      // An unset days value lets every page through; otherwise this is a substring test, so a page
      // is kept when its day abbreviation appears anywhere in the upper-cased days text.
      boolean passed = !Zen.isSet(days) || days.indexOf(CalendarUtils.dayOfWeekAbbrev(eventPage))!=-1;
      passed = passed && (calendars.isEmpty() || Zen.hasAnyLabel(eventPage, calendars));
      // Empty calendars or not-calendars lists also let every page through, so with no parameters
      // set all candidates are returned.
      passed = passed && (notCalendars.isEmpty() || Zen.hasNoLabels(eventPage, notCalendars));

      if(passed){
        eventPages.add(eventPage);
      }
    }
    return eventPages;
  }

	public BlogPostsCalendar getBlogPostsCalendar (List<AbstractPage> eventPages)
	throws MacroException
	{
        // Uses the current date, the current space's key and the user's date formatter; the page
        // list is passed in rather than taken from getBlogs.
        return new BlogPostsCalendar(new Date(), eventPages, getSpace().getKey(), Zen.getUserDateFormatter());
	}


}
