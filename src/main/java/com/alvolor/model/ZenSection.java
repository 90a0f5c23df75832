package com.alvolor.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.alvolor.core.Zen;

import java.util.HashMap;
import java.util.Map;

/**
 * The zen-section macros of a page: named parts of its body.
 */
public class ZenSection {

  public static final String MACRO_NAME = "zen-section";
  public static final String NAME_PARAM = "section-name";

  protected AbstractPage page;

  protected ZenSection(AbstractPage page) {
    this.page = page;
  }

  public static ZenSection forPage(AbstractPage page) {
    return new ZenSection(page);
  }

  /**
   * The section with that section-name, or null.
   */
  public MacroDefinition namedZenSection(String name) throws XhtmlException {
    for (MacroDefinition section : Zen.extractMacros(page, MACRO_NAME)) {
      if (name.equals(section.getParameters().get(NAME_PARAM))) return section;
    }
    return null;
  }

  /**
   * A body with no section is wrapped in one, with a new id and the given name when set, and
   * saved to the page or its draft.
   */
  public void ensureZenSections(String sectionName, boolean useDraft) throws XhtmlException {
    String body = useDraft ? page.getDraftBody() : page.getBodyAsString();
    if (!Zen.extractMacrosFromStorageFormat(page, body, MACRO_NAME).isEmpty()) return;
    Map<String, String> params = new HashMap<String, String>();
    params.put("id", Zen.safeId());
    if (sectionName != null) params.put(NAME_PARAM, sectionName);
    MacroDefinition section = new MacroDefinition(MACRO_NAME, new RichTextMacroBody(body), null, params);
    Zen.saveBody(page, Zen.macroAsStorage(page, section), useDraft);
  }
}
