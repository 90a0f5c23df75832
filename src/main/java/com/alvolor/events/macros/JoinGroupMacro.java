/*
 * Renders a join-group control showing whether the current user belongs to a group. The group
 * comes from the first of the page's labels when match-labels is set, or else from the first entry
 * of the group parameter, and is mapped through GroupMembership.membershipGroupName.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.alvolor.core.Zen;
import com.alvolor.events.model.GroupMembership;
import com.alvolor.macros.NoBodyMacro;
import com.alvolor.util.ZenString;

import java.util.List;
import java.util.Map;

public class JoinGroupMacro extends NoBodyMacro {

  private static final String TEMPLATE_NAME = "zen-events/templates/join-group.vm";

  protected static final String GROUP_PARAM = "group";
  protected static final String MATCH_LABELS_PARAM = "match-labels";

  public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, body, conversionContext);


    // getGroupName runs twice here; when no name is found it throws, which stops rendering with
    // that error.
    velocityContextAdd("isMember", GroupMembership.isMember(getGroupName()));
    velocityContextAdd("groupName", getGroupName());

    return renderTemplate(getTemplate());
  }


  public boolean shouldMatchLabels() {
    return booleanValue(MATCH_LABELS_PARAM);
  }

  public String getGroupName() throws MacroExecutionException {
    List<String> labels;
    if (shouldMatchLabels()) {
      labels = Zen.getLabelNames(getPage());
    } else {
      labels = ZenString.split(stringValue(GROUP_PARAM));
    }
    if (labels.isEmpty()) {
      throw new MacroExecutionException("Couldn't find group name or label");
    }
    // Only the first label or entry counts; any others are ignored.
    String group = labels.get(0);

    return GroupMembership.membershipGroupName(group);
  }


  public String getTemplate() {
    return TEMPLATE_NAME;
  }


}
