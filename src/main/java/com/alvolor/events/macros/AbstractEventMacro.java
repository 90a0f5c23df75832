/*
 * Base for event macros that resolves the space holding the events and the calendar labels that
 * apply, putting each result into the Velocity context as it goes. getCalendarLabelNames calls
 * getEventSpace itself, so calling it sets both space entries as well.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.spaces.Space;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.macros.NoBodyMacro;
import com.alvolor.util.ZenString;

import java.util.List;

public abstract class AbstractEventMacro extends NoBodyMacro {

  protected static final String SPACE_KEY_PARAM = "space";
  protected static final String MATCH_LABELS_PARAM = "match-labels";
  protected static final String CALENDARS_PARAM = "calendars";
  protected static final String EVENT_SPACE_PARAM = "eventSpace";
  protected static final String EVENT_SPACE_KEY_PARAM = "eventSpaceKey";

  public List<String> getCalendarLabelNames() {
    List<String> labels;
    // Labels come from the page's own labels or from the split calendars parameter; either way
    // they are then filtered against the event space.
    if (shouldMatchLabels()) {
      labels = Zen.getLabelNames(getPage());
    } else {
      labels = ZenString.split(stringValue(CALENDARS_PARAM));
    }
    labels = CalendarUtils.filterCalendarLabels(getEventSpace(), labels);
    velocityContextAdd(CALENDARS_PARAM, labels);
    return labels;
  }

  public Space getEventSpace() {
    // An explicit space parameter wins, otherwise the macro's own space is used.
    Space eventSpace = spaceFromValue(SPACE_KEY_PARAM);
    if (eventSpace == null) {
      eventSpace = getSpace();
    }
    velocityContextAdd(EVENT_SPACE_PARAM, eventSpace);
    // This entry holds the raw parameter text, not the resolved space's key.
    velocityContextAdd(EVENT_SPACE_KEY_PARAM, stringValue(SPACE_KEY_PARAM));
    return eventSpace;
  }

  public boolean shouldMatchLabels() {
    return booleanValue(MATCH_LABELS_PARAM);
  }
}
