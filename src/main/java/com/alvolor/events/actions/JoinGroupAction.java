/*
 * Lets the current user join or leave the group named by groupName. join accepts only names ending
 * with GroupMembership.GROUP_SUFFIX. It creates the group if needed and adds the user only when
 * they are not already a member.
 */
package com.alvolor.events.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.alvolor.core.Zen;
import com.alvolor.events.model.GroupMembership;

public class JoinGroupAction extends AbstractPageAction
{
    protected String groupName;

    public String join() throws Exception
    {
        // Only the membership groups that the join-group macro offers can be joined this way.
        if (getGroupName() == null || !getGroupName().endsWith(GroupMembership.GROUP_SUFFIX))
        {
            addActionError("Only a membership group can be joined.");
            return ERROR;
        }
        // The group is created before any membership check, so joining works even when the group
        // does not yet exist.
        Zen.ensureGroupExists(getGroupName());
        if (!Zen.isGroupMember(getGroupName()))
            Zen.addUserToGroup(getGroupName());
        
        return SUCCESS;
    }
    
    public String leave() throws Exception
    {
        // leave has no suffix check, and it removes the user only when they are a member, so
        // calling it again does nothing.
        if (Zen.isGroupMember(getGroupName()))
            Zen.removeUserFromGroup(getGroupName());
        
        return SUCCESS;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
}
