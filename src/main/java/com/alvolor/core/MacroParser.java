package com.alvolor.core;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

/**
 * Macro definition helpers.
 */
public class MacroParser {

  /**
   * Sets the parameter on this definition only; the page the definition was read from is not
   * changed.
   */
  public static void setParameter(MacroDefinition macro, String name, String value, AbstractPage page) {
    macro.getParameters().put(name, value);
  }
}
