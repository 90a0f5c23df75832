package com.alvolor.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

/**
 * The zen-section macro: a named part of a page, shown as its rendered body.
 */
public class ZenSectionMacro extends ZenBaseMacro {

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    String content = super.execute(parameters, body, conversionContext);
    return "<div class=\"zen-section\" id=\"" + stringValue("id", "") + "\">" + content + "</div>";
  }

  public boolean hasBody() {
    return true;
  }
}
