/*
 * Renders the add-event button template after filling the Velocity context with the event space
 * and calendar labels.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

public class AddEventButtonMacro extends AbstractEventMacro{

  private static final String TEMPLATE_NAME = "zen-events/templates/add-event-button.vm";

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);

    // Both calls run only for their context entries and their results are dropped; they must come
    // before renderTemplate so the template sees them.
    getEventSpace();
    getCalendarLabelNames();

    return renderTemplate(getTemplate());
  }


  public String getTemplate() {
    return TEMPLATE_NAME;
  }


}
