/*
 * Records or removes RSVPs on the event held by the current page. execute registers the current
 * user's response and comment. removeRsvp removes the RSVP of the user named by username, and only
 * the event organizer or a space administrator may do this. getEvent builds the CalendarEvent once
 * from the page and caches it.
 */
package com.alvolor.events.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarEvent;

public class RsvpEventAction extends AbstractPageAction
{
    protected String response;
    protected String comment;
    protected CalendarEvent event;
    protected String username;
    
    
    public String execute() throws Exception
    {
        // Clearing the cache makes getEvent build the event from the current page before the RSVP
        // is registered.
        event = null;
        this.getEvent().registerRsvp(Zen.getUser(), this.getResponse(), this.getComment());
        return SUCCESS;
    }
    
    
    public String removeRsvp() throws Exception
    {
        // Passes when the current user is the organizer or can administer the space; otherwise
        // nothing is removed and an error is returned.
        if (!this.getEvent().isOrganizer() && !Zen.canAdministerSpace(this.getSpace()))
        {
            addActionError("Only the organizer can remove an RSVP.");
            return ERROR;
        }
        
        this.getEvent().removeRsvp(this.getUsername());
        return SUCCESS;
    }
    

    public CalendarEvent getEvent()
    {
        if (event == null)
            event = new CalendarEvent(this.getPage());
        return this.event;
    }
    
    
    public String getResponse()
    {
        return response;
    }


    public void setResponse(String response)
    {
        this.response = response;
    }


    public String getComment()
    {
        return comment;
    }


    public void setComment(String comment)
    {
        this.comment = comment;
    }


    public String getUsername()
    {
        return username;
    }


    public void setUsername(String username)
    {
        this.username = username;
    }
}
