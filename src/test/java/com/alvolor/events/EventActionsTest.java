/*
 * Drives each action and the reminder job through Host command lines as named users, then checks
 * the printed redirects, mail headers and HTML, or the stored page. Host keeps one runner and its
 * users for the whole JVM, so pages persist between tests. For that reason each test works in its
 * own space key. Host.event always ends an event on its start day, and Host.space names each
 * calendar in capitals.
 */
package com.alvolor.events;

import static com.alvolor.events.Host.*;
import static org.junit.Assert.*;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.Test;

/** The actions and the reminder job, each as a user goes through it. */
public class EventActionsTest {

  @Test
  public void calendarSettings() {
    space("carol", "SET");
    // Five of the six commands post changes and redirect back to the settings page; the last only
    // renders it, which the count of 5 relies on.
    String out = run("action save-calendar key=SET entry=Team displayString=\"Team Events\"",
        "action save-calendar key=SET entry=team displayString=Team",
        "action save-calendar key=SET entry=old displayString=Old",
        "action delete-calendar key=SET entry=old",
        "action save-settings key=SET summaryCharLimit=80",
        "action calendar-settings key=SET");
    assertEquals(5, count(out, "redirect: /plugins/zen-events/calendar-settings.action?key=SET"));
    // The second save, with entry "team", is expected to replace the first one's "Team Events"
    // display name, so entries differing only in case count as one calendar.
    assertTrue(out.contains("<td>team</td>\n<td>Team</td>"));
    assertFalse(out.contains("Team Events") || out.contains("<td>old</td>"));
    assertTrue(out.contains("name=\"summaryCharLimit\" value=\"80\""));
    // The form, shown again after a refused post, limits the summary.
    assertTrue(event("SET", "Late", "20271220", "2500", "2600", "").contains("name=\"summary\" value=\"\" maxlength=\"80\""));
  }

  @Test
  public void createEvent() {
    space("olga", "NEW", "team", "social");
    // The calendars parameter preselects the team checkbox, which shows the capitalised display
    // name that Host.space saved.
    String out = run("action new-event eventSpaceKey=NEW calendars=team");
    assertTrue(out.contains("action=\"/plugins/zen-events/create-event.action\"") && out.contains("value=\"team\" checked> TEAM"));
    out = event("NEW", "Lunch", "20271220", "1200", "1300",
        "location=Cafe summary=Eat allowRsvp=on calendars=team calendars=social");
    // The page title is the start day as yyyy-MM-dd plus the event title, and the space in the
    // title becomes "+" in the URL.
    assertTrue(out.contains("redirect: http://localhost:8090/display/NEW/2027-12-20+Lunch"));
    Page event = page("NEW", "2027-12-20 Lunch");
    // Events are filed under a month page, here "2027-12", which sits under the space home page.
    assertEquals("2027-12", event.getParent().getTitle());
    assertSame(page("NEW", "NEW Home"), event.getParent().getParent());
    assertEquals(new HashSet<Label>(Arrays.asList(new Label("team"), new Label("social"))), new HashSet<Label>(event.getLabels()));
    assertTrue(event.getProperties().containsValue("Cafe") && event.getProperties().containsValue("Eat"));
    // The page's creation date is set to the event's start, read in the JVM's default zone.
    assertEquals("20271220 1200", new SimpleDateFormat("yyyyMMdd HHmm").format(event.getCreationDate()));
  }

  @Test
  public void editEvent() {
    space("olga", "EDT", "team", "social");
    event("EDT", "Lunch", "20271220", "1200", "1300", "location=Cafe allowRsvp=on calendars=team");
    long id = id("EDT", "2027-12-20 Lunch");
    // Bob's RSVP is made before the edit so the view at the end can show that it survives the
    // update.
    run("as bob", "action rsvp-event pageId=" + id + " response=Yes", "as olga");
    String out = run("action edit-event pageId=" + id);
    assertTrue(out.contains("update-event.action") && out.contains("name=\"title\" value=\"Lunch\"") && out.contains("value=\"Cafe\""));
    out = run("action update-event pageId=" + id + " title=Brunch location=Patio startDate=20271221"
        + " startTime=0900 endDate=20271221 endTime=1000 allowRsvp=on calendars=social");
    assertTrue(out.contains("redirect: http://localhost:8090/display/EDT/2027-12-21+Brunch"));
    assertNull(page("EDT", "2027-12-20 Lunch"));
    // Changing the title and date renames the same page (same id) rather than creating a new one.
    assertEquals(id, id("EDT", "2027-12-21 Brunch"));
    // The labels are replaced, not merged: only the calendar posted with the update remains.
    assertEquals(Arrays.asList(new Label("social")), page("EDT", "2027-12-21 Brunch").getLabels());
    out = run("view \"2027-12-21 Brunch\"");
    assertTrue(out.contains("12/21/2027 9:00 AM - 10:00 AM") && out.contains("<td>Patio</td>") && out.contains("Yes (1)"));
  }

  @Test
  public void removeEventTellsItsRsvps() {
    space("olga", "REM", "team");
    event("REM", "Party", "20271220", "1800", "2000", "allowRsvp=on calendars=team");
    long id = id("REM", "2027-12-20 Party");
    run("as bob", "action rsvp-event pageId=" + id + " response=Yes", "as olga");
    // With alertRsvps=on each RSVP gets a cancellation mail carrying the comment; without it,
    // EventRulesTest expects no mail.
    String out = run("action remove-event pageId=" + id + " eventSpaceKey=REM alertRsvps=on comment=Sorry");
    assertEquals(1, count(out, "MAIL to: bob@example.com"));
    assertTrue(out.contains("subject: Cancelled: Party") && out.contains("<p>Sorry</p>"));
    // After removal the user lands on the space home at the first of the event's month.
    assertTrue(out.contains("redirect: /display/REM/REM+Home?startDate=2027-12-01"));
    assertNull(page("REM", "2027-12-20 Party"));
  }

  @Test
  public void sendRemindersToRsvpsAndOrganizer() {
    space("olga", "SND", "team");
    event("SND", "Meet", "20271220", "0900", "1000", "allowRsvp=on calendars=team");
    long id = id("SND", "2027-12-20 Meet");
    run("as bob", "action rsvp-event pageId=" + id + " response=Yes",
        "as carol", "action rsvp-event pageId=" + id + " response=No", "as olga");
    String out = run("action send-reminders pageId=" + id + " comment=Ping");
    // Three reminders: Bob (Yes), Carol (No) and the organizer Olga, who never replied.
    assertEquals(3, count(out, "subject: Event Reminder: Meet"));
    assertEquals(3, count(out, "<p>Ping</p>"));
    assertTrue(out.contains("MAIL to: bob@") && out.contains("MAIL to: carol@") && out.contains("MAIL to: olga@"));
    // Bob said Yes and Carol said No, so the "Maybe" line can only come from Olga's mail.
    assertTrue(out.contains("Hello Olga Organizer,</p>") && out.contains("Your RSVP: Maybe"));
    assertTrue(out.contains("redirect: /display/SND/2027-12-20+Meet"));
    // The organizer's account is gone: the RSVPs are still reminded.
    page("SND", "2027-12-20 Meet").setCreatorName("gone");
    // With the creator's name pointing to no known user, the organizer's mail is skipped but the
    // RSVPs are still reminded.
    out = run("action send-reminders pageId=" + id);
    assertTrue(out.contains("MAIL to: bob@") && out.contains("MAIL to: carol@") && !out.contains("MAIL to: olga@"));
  }

  @Test
  public void rsvpIsOnePerUserAndConfirmed() {
    space("olga", "RSV", "team");
    event("RSV", "Gig", "20271220", "2000", "2300", "allowRsvp=on calendars=team");
    long id = id("RSV", "2027-12-20 Gig");
    run("as bob", "action rsvp-event pageId=" + id + " response=Yes comment=First");
    // Bob's second reply replaces the first, so the counts below read Yes (0) and Maybe (1) and
    // his name appears once.
    String out = run("action rsvp-event pageId=" + id + " response=Maybe comment=Late");
    assertTrue(out.contains("MAIL to: bob@example.com") && out.contains("subject: RSVP: Maybe to Gig"));
    assertTrue(out.contains("Your comment: Late"));
    assertTrue(out.contains("redirect: /display/RSV/2027-12-20+Gig"));
    out = run("view \"2027-12-20 Gig\"");
    assertTrue(out.contains("Yes (0)") && out.contains("Maybe (1)") && out.contains("Bob Guest: Late"));
    assertEquals(1, count(out, "Bob Guest"));
    // A confirmation the mail server refuses is reported as failed.
    out = run("user dan \"Dan Typo\" dan.example.com", "as dan", "action rsvp-event pageId=" + id + " response=Yes");
    assertTrue(out.contains("Error sending email:") && !out.contains("MAIL to: dan"));
  }

  @Test
  public void organizerRemovesRsvp() {
    space("olga", "RMR", "team");
    event("RMR", "Talk", "20271220", "1500", "1600", "allowRsvp=on calendars=team");
    long id = id("RMR", "2027-12-20 Talk");
    run("as bob", "action rsvp-event pageId=" + id + " response=Yes", "as olga");
    // Olga created the event, so as organizer she may remove Bob's RSVP.
    String out = run("action remove-rsvp pageId=" + id + " username=bob", "view \"2027-12-20 Talk\"");
    assertTrue(out.contains("redirect: /display/RMR/2027-12-20+Talk"));
    assertTrue(out.contains("Yes (0)") && !out.contains("Bob Guest"));
  }

  @Test
  public void downloadEventAsIcs() throws Exception {
    space("olga", "ICS", "team");
    // The title, location and summary hold commas and semicolons so that the iCalendar text
    // escaping can be checked.
    event("ICS", "Show, late", "20271220", "1200", "1330", "location=\"Hall, Main; 2\" summary=\"Fun; food\" calendars=team");
    long id = id("ICS", "2027-12-20 Show, late");
    String out = run("action download-event pageId=" + id);
    assertTrue(out.contains("redirect: /download/temp/2027-12-20 Show, late.ics?contentType=text/calendar"));
    assertTrue(out.contains("download: 2027-12-20 Show, late.ics"));
    // The expected DTSTART and DTEND are the local start and end converted to UTC. For example,
    // 12:00 in a UTC+1 JVM becomes 20271220T110000Z.
    SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmm");
    // The UID is the page id followed by "@localhost".
    assertTrue(out.contains("BEGIN:VEVENT\nUID:" + id + "@localhost\n"));
    assertTrue(out.contains("DTSTART:" + utc.format(local.parse("202712201200")) + "\n"
        + "DTEND:" + utc.format(local.parse("202712201330")) + "\nSUMMARY:Show\\, late\nLOCATION:Hall\\, Main\\; 2\n"
        + "DESCRIPTION:Fun\\; food\nURL:http://localhost:8090/display/ICS/2027-12-20+Show%2C+late\nEND:VEVENT"));
  }

  @Test
  public void joinAndLeaveGroup() {
    space("olga", "GRP");
    // The page holding the join-group macro is created as Olga; the switch to Bob then applies to
    // the rest of the test.
    run("page Join " + macro("join-group", "group", "hikers"), "as bob");
    long id = id("GRP", "Join");
    assertTrue(run("view Join").contains("join-group.action\">\n<input type=\"hidden\" name=\"pageId\" value=\"" + id));
    String out = run("action join-group pageId=" + id + " groupName=hikers-members", "view Join");
    assertTrue(out.contains("redirect: /display/GRP/Join"));
    // Once Bob is a member, the same macro renders a leave form instead of the join button.
    assertTrue(out.contains("leave-group.action") && out.contains("value=\"Leave hikers-members\""));
    out = run("action leave-group pageId=" + id + " groupName=hikers-members", "view Join");
    assertTrue(out.contains("redirect: /display/GRP/Join") && out.contains("value=\"Join hikers-members\""));
    // Only membership groups can be joined, not the administrators group.
    out = run("action join-group pageId=" + id + " groupName=confluence-administrators",
        "action save-calendar key=GRP entry=bobs displayString=Bobs");
    assertTrue(out.contains("action error: Only a membership group can be joined.") && !out.contains("redirect"));
  }

  @Test
  public void loadCalendarMonth() {
    space("olga", "LOD", "team", "social");
    event("LOD", "Standup", "20271220", "0900", "0930", "calendars=team");
    event("LOD", "Picnic", "20271221", "1200", "1400", "calendars=social");
    String out = run("action load-calendar spaceKey=LOD dateString=2027/12/01 calendars=team");
    String blank = "<td class=\"zen-blank\"></td>\n";
    // December 2027 starts on a Wednesday and rows start on Sunday, so three blank cells come
    // before day 1.
    assertTrue(out.contains("<caption>December 2027</caption>") && out.contains("<tbody>\n<tr>\n" + blank + blank + blank
        + "<td class=\"zen-day\"><div class=\"zen-day-number\">1</div>"));
    assertTrue(out.contains(">20</div>\n<div class=\"zen-event\"><a href=\"http://localhost:8090/display/LOD/2027-12-20+Standup\">"));
    // Only the team calendar is requested, so the social-calendar Picnic must not appear.
    assertFalse(out.contains("Picnic"));
  }

  @Test
  public void reminderJobRemindsSoonEventsOnce() {
    space("olga", "JOB", "team");
    // The events start 2 and 30 hours from now; the test expects only the first to be within the
    // job's reminder window.
    Calendar soon = hoursFromNow(2);
    Calendar later = hoursFromNow(30);
    String day = fmt(soon, "yyyyMMdd");
    String time = fmt(soon, "HHmm");
    event("JOB", "Soon", day, time, time, "allowRsvp=on calendars=team");
    event("JOB", "Quiet", day, time, time, "calendars=team");
    event("JOB", "Later", fmt(later, "yyyyMMdd"), fmt(later, "HHmm"), fmt(later, "HHmm"), "allowRsvp=on calendars=team");
    run("as bob", "action rsvp-event pageId=" + id("JOB", fmt(soon, "yyyy-MM-dd") + " Soon") + " response=Yes");
    String out = run("job sendEventReminders");
    // Two reminders for Soon, one of them to Bob. Quiet has no RSVPs allowed and Later is too far
    // off.
    assertEquals(2, count(out, "subject: Event Reminder: Soon"));
    assertTrue(out.contains("MAIL to: bob@") && out.contains("<p>(This is an automated reminder.)</p>"));
    assertFalse(out.contains("Reminder: Quiet") || out.contains("Reminder: Later"));
    // A second run of the job sends nothing, so each event is reminded only once.
    assertFalse(run("job sendEventReminders").contains("MAIL"));
  }
}
