/*
 * Checks the refusals and edge cases behind the actions: who may change settings or RSVPs, which
 * titles, dates and labels are accepted, who sees restricted events, and when mail goes out. Each
 * test checks the refusal message and then that the stored state stayed as it was.
 */
package com.alvolor.events;

import static com.alvolor.events.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules, branches and error paths the jobs rest on. */
public class EventRulesTest {

  @Test
  public void onlySpaceAdminsSaveValidSettings() {
    // Carol owns the space; Bob is a plain user and the admin user belongs to
    // confluence-administrators.
    space("carol", "SRL", "team");
    String out = run("action save-settings key=SRL summaryCharLimit=80",
        "as bob", "action save-calendar key=SRL entry=bobs displayString=Bobs", "action delete-calendar key=SRL entry=team",
        "as admin", "action save-calendar key=SRL entry=admins displayString=Admins",
        "as carol", "action save-calendar key=SRL entry=\"bad label\" displayString=Bad",
        "action save-calendar key=SRL entry=nameless displayString=\" \"",
        "action save-settings key=SRL summaryCharLimit=abc");
    // Bob is refused twice (save and delete); the admin user's save succeeds without being a space
    // administrator.
    assertEquals(2, count(out, "action error: You need to be a space or Confluence administrator"));
    // A label containing a space and a blank display name are each refused with the same message.
    assertEquals(2, count(out, "action error: A calendar needs a valid label name"));
    assertTrue(out.contains("action error: Invalid summary character limit."));
    out = run("action calendar-settings key=SRL");
    // Bob's delete was refused, so team is still there next to the admin user's calendar.
    assertTrue(out.contains("<td>admins</td>") && out.contains("<td>team</td>"));
    assertFalse(out.contains("bobs") || out.contains("bad label") || out.contains("nameless"));
    assertTrue(out.contains("name=\"summaryCharLimit\" value=\"80\""));
  }

  @Test
  public void titlesAreUniquePerDayAndRestrictedEventsHidden() {
    space("olga", "TRL", "team");
    event("TRL", "Lunch", "20271220", "1200", "1300", "calendars=team");
    // The same title on the same day is refused even at different times; on the next day it
    // succeeds.
    assertTrue(event("TRL", "Lunch", "20271220", "1800", "1900", "calendars=team")
        .contains("action error: An event by this title already exists for the selected date"));
    assertTrue(event("TRL", "Lunch", "20271221", "1200", "1300", "calendars=team").contains("result: success"));
    event("TRL", "Dinner", "20271222", "1900", "2000", "calendars=team");
    long id = id("TRL", "2027-12-22 Dinner");
    String update = "action update-event pageId=" + id + " startTime=1900 endTime=2000 calendars=team title=";
    // Renaming Dinner to an existing title and date is refused with the post-title message, and
    // the page keeps its old title.
    assertTrue(run(update + "Lunch startDate=20271220 endDate=20271220").contains("action error: The title is invalid. "
        + "It might contain invalid characters. Or, a post by this title already exists for this date."));
    assertNotNull(page("TRL", "2027-12-22 Dinner"));
    // Updating an event to its own title and date succeeds, so the page does not clash with
    // itself.
    assertTrue(run(update + "Dinner startDate=20271222 endDate=20271222").contains("result: success"));
    // Olga is in the staff group set up by Host and sees Secret; Bob is not and does not.
    event("TRL", "Secret", "20271223", "1200", "1300", "calendars=team viewGroupsString=staff");
    String load = "action load-calendar spaceKey=TRL dateString=2027/12/01 calendars=team";
    assertTrue(run(load).contains(">Secret</a>"));
    assertFalse(run("as bob", load).contains("Secret"));
  }

  @Test
  public void badDatesAndLabelsAreRefused() {
    space("olga", "BAD", "team");
    // Hour 25 fails the strict parse and no page is created.
    assertTrue(event("BAD", "Late", "20271220", "2500", "1300", "calendars=team")
        .contains("action error: Start or end time is invalid."));
    assertNull(page("BAD", "2027-12-20 Late"));
    event("BAD", "Ok", "20271221", "1200", "1300", "calendars=team");
    // Month 13, day 41 is refused on update too, and the page stays as it was.
    assertTrue(run("action update-event pageId=" + id("BAD", "2027-12-21 Ok") + " title=Ok startDate=20271341 startTime=1200"
        + " endDate=20271221 endTime=1300").contains("action error: Start or end time is invalid."));
    assertNotNull(page("BAD", "2027-12-21 Ok"));
    // A dotted calendar name is refused as an invalid events name.
    assertTrue(event("BAD", "Odd", "20271222", "1200", "1300", "calendars=bad.label")
        .contains("action error: Invalid events name."));
    // A dateString not in yyyy/MM/dd form renders the error as a list item rather than an action
    // error.
    assertTrue(run("action load-calendar spaceKey=BAD dateString=12-2027 calendars=team")
        .contains("<li>Start or end time is invalid.</li>"));
  }

  @Test
  public void rsvpRemovalAndReminderRules() {
    space("carol", "RRL", "team");
    run("as olga");
    event("RRL", "Quiz", "20271220", "1900", "2100", "allowRsvp=on calendars=team");
    long id = id("RRL", "2027-12-20 Quiz");
    // Olga both organizes the event and replies Yes; Bob replies Yes as well.
    run("action rsvp-event pageId=" + id + " response=Yes", "as bob", "action rsvp-event pageId=" + id + " response=Yes");
    // Bob, who is neither organizer nor space owner, cannot remove another user's RSVP.
    assertTrue(run("action remove-rsvp pageId=" + id + " username=olga")
        .contains("action error: Only the organizer can remove an RSVP."));
    String out = run("as olga", "action send-reminders pageId=" + id);
    assertEquals(2, count(out, "subject: Event Reminder: Quiz"));
    // Olga is both organizer and RSVP but gets one mail, so the two reminders go to Olga and Bob.
    assertEquals(1, count(out, "MAIL to: olga@"));
    // Carol, the space owner, may remove Bob's RSVP even though she is not the organizer.
    out = run("as carol", "action remove-rsvp pageId=" + id + " username=bob", "view \"2027-12-20 Quiz\"");
    assertTrue(out.contains("Yes (1)") && !out.contains("Bob Guest"));
    // Without alertRsvps, removing the event sends no mail even though Olga's RSVP remains.
    assertFalse(run("as olga", "action remove-event pageId=" + id + " eventSpaceKey=RRL").contains("MAIL"));
    assertNull(page("RRL", "2027-12-20 Quiz"));
  }
}
