package com.alvolor.events;

import com.alvolor.events.model.CalendarEvent;
import com.alvolor.events.model.EventRsvp;
import com.alvolor.events.module.ZenEventsPlugin;

import java.util.Map;

/** Another plugin's zen-events-plugin: adds a message to the mails of space PLG's events. */
public class TestMailPlugin implements ZenEventsPlugin {
  public void beforeEmailRendering(CalendarEvent event, EventRsvp rsvp, Map context) {
    if (event.getSpace().getKey().equals("PLG")) context.put("message", "Note from the test plugin");
  }
}
