/*
 * Renders pages holding each macro through Host and checks the HTML each one produces, including
 * the error shown for bad parameters. Events are placed on fixed dates, or on weekdays of the
 * current week via Host.weekDay, so that date ranges and sorting can be checked. The last test
 * relies on a test plugin loaded with the others to alter the reminder mail.
 */
package com.alvolor.events;

import static com.alvolor.events.Host.*;
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** The macros as pages that hold them are viewed, and the plugin extension point. */
public class EventMacrosTest {

  @Test
  public void eventCalendarShowsMonthOfCalendarsShown() {
    space("olga", "CAL", "team", "social");
    event("CAL", "Standup", "20271220", "0900", "0930", "calendars=team");
    event("CAL", "Picnic", "20271221", "1200", "1400", "calendars=social");
    run("page Footer <p>Footer text</p>",
        "page Cal " + macro("event-calendar", "calendars", "team", "events-footer", "Footer", "months-on-pdf", "2"),
        "page Bad " + macro("event-calendar", "", "year"));
    String out = run("view Cal startDate=2027-12-01");
    // Viewing shows one month, while exporting shows as many months as months-on-pdf gives (two
    // here) and drops the navigation.
    assertTrue(out.contains("<caption>December 2027</caption>") && !out.contains("<caption>January 2028"));
    assertTrue(out.contains(">20</div>\n<div class=\"zen-event\"><a href=\"http://localhost:8090/display/CAL/2027-12-20+Standup\">"));
    // The navigation links back to the same page with startDate set to the first of the previous
    // month.
    assertTrue(out.contains("<a href=\"/display/CAL/Cal?startDate=2027-11-01\">&lt; November 2027</a>"));
    assertFalse(out.contains("Picnic"));
    assertTrue(out.contains("<div class=\"zen-events-footer\"><p>Footer text</p></div>"));
    // Without startDate the current month is shown.
    assertTrue(run("view Cal").contains("<caption>" + fmt(Calendar.getInstance(), "MMMM yyyy") + "</caption>"));
    out = run("export Cal startDate=2027-12-01");
    assertTrue(out.contains("<caption>December 2027</caption>") && out.contains("<caption>January 2028</caption>"));
    assertFalse(out.contains("zen-calendar-nav"));
    assertTrue(run("view Bad").contains("<div class=\"error\">Error rendering macro 'event-calendar': Invalid view: year."));
  }

  private static String list(String title, String... parameters) {
    // Creates a page holding an event-list macro, views it and reduces the output to its linked
    // titles via Host.names.
    return names(run("page " + title + " " + macro("event-list", parameters), "view " + title));
  }

  @Test
  public void eventListRangesAndSorts() {
    space("olga", "LST", "team");
    // Host.weekDay(1) is this week's Monday; 2 and 3 are Tuesday and Wednesday; 8 is next Monday.
    event("LST", "Bravo", weekDay(1), "1000", "1100", "calendars=team");
    event("LST", "Delta", weekDay(2), "1000", "1100", "calendars=team");
    event("LST", "Alpha", weekDay(3), "1000", "1100", "calendars=team");
    event("LST", "Charlie", weekDay(8), "1000", "1100", "calendars=team");
    // By default the list covers the current week in ascending date order, so next Monday's
    // Charlie is left out.
    assertEquals("Bravo Delta Alpha", list("Week"));
    assertEquals("Alpha Delta Bravo", list("Down", "sort", "date descending"));
    assertEquals("Alpha Bravo Delta", list("Titles", "sort", "title"));
    // An offset of 1 in a week range moves to next week; a duration of 2 spans two weeks.
    assertEquals("Charlie", list("Next", "", "week", "offset", "1"));
    assertEquals("Bravo Delta Alpha Charlie", list("Two", "duration", "2"));
    // Calendar.WEDNESDAY is 4, so this is the day offset from today to Wednesday. For example, on
    // a Monday (2) it gives 2, and on a Friday (6) it gives -2.
    int wednesday = 4 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    assertEquals("Alpha", list("Day", "", "day", "offset", "" + wednesday, "duration", "1"));
    String out = run("page Year " + macro("event-list", "", "year"), "view Year");
    assertTrue(out.contains("<div class=\"error\">Error rendering macro 'event-list'"));
  }

  @Test
  public void eventDetailsOnEventPage() {
    space("olga", "DET", "team");
    event("DET", "Dinner", "20271220", "1900", "2100", "location=Bistro summary=Food allowRsvp=on calendars=team");
    long id = id("DET", "2027-12-20 Dinner");
    run("as bob", "action rsvp-event pageId=" + id + " response=Yes",
        "as carol", "action rsvp-event pageId=" + id + " response=No");
    // The last user set is Carol, who did not organize the event and so gets no Edit event link.
    String out = run("view \"2027-12-20 Dinner\"");
    assertTrue(out.contains("<h2>Dinner</h2>") && out.contains("<tr><th>When</th><td>12/20/2027 7:00 PM - 9:00 PM "));
    assertTrue(out.contains("<tr><th>Where</th><td>Bistro</td></tr>") && out.contains("<td>Food</td>"));
    assertTrue(out.contains("<span class=\"zen-calendar-team\">TEAM</span>"));
    assertTrue(out.contains("Yes (1)") && out.contains("Maybe (0)") && out.contains("No (1)"));
    // The back link opens the space home at the first of the event's month.
    assertTrue(out.contains("<a href=\"/display/DET/DET+Home?startDate=2027-12-01\">"));
    assertFalse(out.contains("Edit event"));
    assertTrue(run("as olga", "view \"2027-12-20 Dinner\"").contains("edit-event.action?pageId=" + id + "\">Edit event"));
  }

  @Test
  public void addEventButtonLinksToNewEvent() {
    space("olga", "ADD", "team");
    String out = run("page Add " + macro("add-event-button", "calendars", "team,bogus"), "view Add");
    // "bogus" names no calendar of the space, so only team reaches the link, and the & is
    // HTML-escaped.
    assertTrue(out.contains("<a class=\"zen-add-event\" href=\"/plugins/zen-events/new-event.action?eventSpaceKey=ADD&amp;calendars=team\">"));
  }

  @Test
  public void customEventsViewFiltersColumns() {
    space("olga", "CUS", "team", "social");
    event("CUS", "Bravo", weekDay(1), "1000", "1100", "calendars=team");
    event("CUS", "Alpha", weekDay(3), "1000", "1100", "calendars=social");
    event("CUS", "Charlie", weekDay(9), "1000", "1100", "calendars=team");
    // Each column filters by weekdays, by calendar or by excluded calendar; the columns are nested
    // as the view macro's rich-text body.
    String columns = macro("custom-events-column", "title", "Early", "days", "MO,TU")
        + macro("custom-events-column", "title", "Team", "calendars", "team")
        + macro("custom-events-column", "title", "Other", "not-calendars", "team");
    String view = macro("custom-events-view", "calendars", "team,social", "show", "2")
        .replace("</ac:structured-macro>", "<ac:rich-text-body>" + columns + "</ac:rich-text-body></ac:structured-macro>");
    String out = run("page Custom " + view, "view Custom");
    assertTrue(out.contains("<thead><tr><th>Early</th>\n<th>Team</th>\n<th>Other</th>"));
    // The first "/" is the header row, whose cells are th, not td. This week's row holds Bravo
    // (Monday, team) under Early and Team, and Alpha (social) under Other. Next week's row holds
    // Charlie under Early and Team, with Other empty.
    assertEquals("//|Bravo |Bravo |Alpha /|Charlie |Charlie |", names(out));
  }

  @Test
  public void pluginChangesMailContext() {
    space("olga", "PLG", "team");
    event("PLG", "Fair", "20271220", "1000", "1200", "allowRsvp=on calendars=team");
    String out = run("action send-reminders pageId=" + id("PLG", "2027-12-20 Fair"));
    // The extra paragraph is expected from a test plugin that the runner loads with the others.
    assertTrue(out.contains("subject: Event Reminder: Fair") && out.contains("<p>Note from the test plugin</p>"));
  }
}
