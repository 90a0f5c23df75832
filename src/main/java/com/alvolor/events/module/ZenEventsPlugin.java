package com.alvolor.events.module;

import com.alvolor.events.model.CalendarEvent;
import com.alvolor.events.model.EventRsvp;

import java.util.Map;

/**
 * Extension point: another plugin adds one through a zen-events-plugin module.
 */
public interface ZenEventsPlugin {

  /**
   * Called with the Velocity context of an event mail before it is rendered; changes to the
   * context reach the mail.
   */
  void beforeEmailRendering(CalendarEvent event, EventRsvp rsvp, Map velocityContext);
}
