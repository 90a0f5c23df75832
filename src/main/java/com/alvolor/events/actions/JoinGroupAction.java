package com.alvolor.events.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.alvolor.core.Zen;

public class JoinGroupAction extends AbstractPageAction
{
    protected String groupName;

    public String join() throws Exception
    {
        Zen.ensureGroupExists(getGroupName());
        if (!Zen.isGroupMember(getGroupName()))
            Zen.addUserToGroup(getGroupName());
        
        return SUCCESS;
    }
    
    public String leave() throws Exception
    {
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
