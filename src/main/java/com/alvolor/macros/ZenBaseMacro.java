package com.alvolor.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.alvolor.core.Zen;
import com.opensymphony.xwork.ActionContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the plugin's macros: keeps each call's parameters, page, space and Velocity context.
 */
public abstract class ZenBaseMacro extends BaseMacro implements Macro {

  protected Map parameters;
  protected String body;
  protected AbstractPage page;
  protected Space space;
  protected Map<String, Object> velocityContext;

  /**
   * Sets up this call; a subclass calls it first. By itself the macro shows its body.
   */
  public String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    this.parameters = parameters;
    this.body = body;
    this.page = (AbstractPage) conversionContext.getEntity();
    this.space = page == null ? null : page.getSpace();
    this.velocityContext = new HashMap<String, Object>();
    return body == null ? "" : body;
  }

  public Macro.BodyType getBodyType() {
    return hasBody() ? Macro.BodyType.RICH_TEXT : Macro.BodyType.NONE;
  }

  /**
   * Bodies arrive as getBodyType says, so no further rendering is asked for.
   */
  public RenderMode getBodyRenderMode() {
    return RenderMode.NO_RENDER;
  }

  public AbstractPage getPage() {
    return page;
  }

  public Space getSpace() {
    return space;
  }

  /**
   * The name of the action being served, "" outside one.
   */
  public String getActionName() {
    String name = ActionContext.getContext().getName();
    return name == null ? "" : name;
  }

  /**
   * The parameter's value, or null when it is unset or blank.
   */
  public String stringValue(String key) {
    Object value = parameters.get(key);
    return value != null && Zen.isSet(value.toString()) ? value.toString() : null;
  }

  public String stringValue(String key, String defaultValue) {
    String value = stringValue(key);
    return value == null ? defaultValue : value;
  }

  /**
   * The default also stands in for a value that is not a number.
   */
  public int integerValue(String key, int defaultValue) {
    try {
      return Integer.parseInt(stringValue(key, String.valueOf(defaultValue)));
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public boolean booleanValue(String key) {
    return "true".equalsIgnoreCase(stringValue(key));
  }

  /**
   * The space whose key the parameter gives, or null.
   */
  public Space spaceFromValue(String key) {
    return Zen.getSpace(stringValue(key));
  }

  /**
   * The page the parameter names, or the current page when it is unset.
   */
  public AbstractPage pageFromValue(String key) {
    return pageFromValue(key, getPage());
  }

  /**
   * The page the parameter names, as "SPACEKEY:Title" or a title in the current space, or the
   * default page when it is unset.
   */
  public AbstractPage pageFromValue(String key, AbstractPage defaultPage) {
    String value = stringValue(key);
    if (value == null) return defaultPage;
    int colon = value.indexOf(':');
    return colon == -1 ? Zen.getPage(getSpace().getKey(), value) : Zen.getPage(value.substring(0, colon), value.substring(colon + 1));
  }

  public void velocityContextAdd(String key, Object value) {
    velocityContext.put(key, value);
  }

  /**
   * Renders the template with the default context, the values added, the macro as $macro and the
   * whole context as $ctx.
   */
  public String renderTemplate(String template) {
    Map<String, Object> context = new HashMap<String, Object>(MacroUtils.defaultVelocityContext());
    context.putAll(velocityContext);
    context.put("macro", this);
    context.put("ctx", context);
    return VelocityUtils.getRenderedTemplate(template, context);
  }

  /**
   * Formats with the date-format parameter, yyyy-MM-dd when it is unset, in the user's zone.
   */
  public String format(Date date) {
    return Zen.getUserDateFormatter().formatGivenString(stringValue("date-format", "yyyy-MM-dd"), date);
  }
}
