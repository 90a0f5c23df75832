/*
 * Handles creating, editing, deleting and sending reminders for calendar events stored as pages.
 * Form values arrive through the setters as strings. execute and newEvent both parse start and end
 * date plus time in getTimeZone(). execute then updates the CalendarEvent for the current page
 * field by field and saves it, while newEvent builds a new one through CalendarEvent.create.
 * removeEvent can email each RSVP, trashes the page and switches the action to the space home
 * page. getEvent builds the event lazily and keeps it in the event field, which the other methods
 * reuse.
 */
package com.alvolor.events.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarEvent;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.events.model.EventRsvp;
import com.alvolor.util.ZenDate;
import com.alvolor.util.ZenString;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class EditEventAction extends AbstractPageAction
{
    private final static Logger LOGGER = Logger.getLogger(EditEventAction.class);
    private final static String ERROR_PREFIX = "---> EDIT_EVENT_ACTION: ";
    
    protected String title;
    protected String location;
    protected String startDate;
    protected String startTime;
    protected String endDate;
    protected String endTime;
    protected String timeZoneId;
    protected String allDay;
    protected String summary;
    protected String details;
    protected String allowRsvp;
    /**
     * Only the exact value "on" makes removeEvent send cancellation emails; null or any other
     * value skips them.
     */
    protected String alertRsvps;
    protected String autoReminder;
    protected String comment;
    protected String eventSpaceKey;
    protected String queryString;
    /**
     * Calendar labels the event is assigned to, passed unchanged to the event.
     */
    protected List<String> calendars;
    
    protected String editGroupsString;
    protected String viewGroupsString;

    /**
     * Cached by getEvent; execute clears it so the edit starts from a freshly built event.
     */
    protected CalendarEvent event;


    /**
     * Action method for modifying an event.
     */
    public String execute() throws XhtmlException
    {   
        Date fromDate = null;
        Date toDate = null;
        try 
        {
            // Both dates are parsed before the event is touched, so a bad end time leaves the
            // event unchanged.
            fromDate = this.validateDate(this.getStartDate(),this.getStartTime());
            toDate = this.validateDate(this.getEndDate(),this.getEndTime());
        } 
        catch (ParseException e) 
        {
            e.printStackTrace();
            this.addActionError("Start or end time is invalid.");
            return ERROR;
        }
        
        // Get latest version of event
        event = null;
        
        // Because event was just cleared, this getEvent call builds a new CalendarEvent from the
        // page, and every later getEvent call in this method reuses that instance. The title is
        // checked together with the new start date.
        if (!this.getEvent().validateTitle(this.getTitle(),fromDate))
        {
            this.addActionError("The title is invalid. It might contain invalid characters. Or, a post by this title already exists for this date.");
            return ERROR;
        }

        // These setters change only the in-memory event; nothing is persisted until save is called
        // below.
        this.getEvent().setTitle(this.getTitle());        
        this.getEvent().setLocation(this.getLocation());
        this.getEvent().setFromDate(fromDate);
        this.getEvent().setToDate(toDate);
        this.getEvent().setTimeZone(this.getTimeZone());
        this.getEvent().setAllDay(this.getAllDay());
        this.getEvent().setAllowRsvp(this.getAllowRsvp());
        this.getEvent().setAutoReminder(this.getAutoReminder());
        this.getEvent().setSummary(this.getSummary());
        // This call sits outside any try, so an XhtmlException from converting details propagates
        // out of execute instead of becoming an action error.
        this.getEvent().setDetails(this.getDetailsForSaving());
        this.getEvent().setCalendars(this.getCalendars());
        this.getEvent().setEditGroupsString(this.getEditGroupsString());
        this.getEvent().setViewGroupsString(this.getViewGroupsString());

        // Save the event
        try 
        {
            this.getEvent().save();
            return SUCCESS;
        }
        catch (Exception ex)
        {
            // Any failure from save becomes an action error carrying the exception's message.
            this.addActionError(ex.getMessage());
            return ERROR;
        }
    }


    public String getAlertRsvps()
    {
        return alertRsvps;
    }


    public String getAllDay()
    {
        return allDay;
    }


    public String getAllowRsvp()
    {
        return allowRsvp;
    }


    public String getAutoReminder()
    {
        return autoReminder;
    }
    
    
    public List<String> getCalendars()
    {
        return calendars;
    }
    
    
    public String getComment()
    {
        return comment;
    }
    
    
    public String getDetails()
    {
        return details;
    }
    
    
    /**
     * Converts details to storage format.
     * @return String in storage format.
     */
    protected String getDetailsForSaving() throws XhtmlException
    {
        // Conversion uses the current page as its context, both when editing and when creating.
        return Zen.convertToStorageFormat(this.getDetails(), this.getPage());
    }
    
    
    public String getEditGroupsString()
    {
        return editGroupsString;
    }
    
    
    public String getEndDate()
    {
        return endDate;
    }
    
    
    public String getEndTime()
    {
        return endTime;
    }
    
    
    /**
     * Returns the event being acted on.
     */
    public CalendarEvent getEvent()
    {
        if (event == null) 
        {
            // A missing page only records an action error; the CalendarEvent is still constructed,
            // with a null page.
            if (this.getPage() == null)
                addActionError("Missing or invalid page ID for event.");
            event = new CalendarEvent(this.getPage());
        }
        return this.event;
    }
    
    
    public String getEventSpaceKey()
    {
        return eventSpaceKey;
    }
    
    
    public String getLocation()
    {
        return location;
    }
    
    
    public String getQueryString()
    {
        return queryString;
    }
    
    
    public String getStartDate()
    {
        return startDate;
    }
    
    
    public String getStartTime()
    {
        return startTime;
    }
    
    
    public String getSummary()
    {
        return summary;
    }
    
    
    @Override
    public TimeZone getTimeZone()
    {
        // When Zen.isSet accepts timeZoneId, that zone is used; otherwise the inherited time zone
        // is. This choice affects date parsing and the zone saved on the event.
        return Zen.isSet(this.getTimeZoneId()) ? TimeZone.getInstance(this.getTimeZoneId()) : super.getTimeZone();
    }


    public String getTimeZoneId()
    {
        return timeZoneId;
    }
    
    
    public String getTitle()
    {
        return title;
    }
    
    
    public String getViewGroupsString()
    {
        return viewGroupsString;
    }


    /**
     * Logs warning and error messages.
     */
    protected void logError(String message)
    {
        LOGGER.error(ERROR_PREFIX + message);
    }


    /**
     * Logs an exception to the exception log.
     */
    protected void logError(String message, Throwable t)
    {
        LOGGER.error(ERROR_PREFIX + message,t);
    }


    /**
     * Action method for creating an event.
     */
    public String newEvent()
    {
        Date fromDate = null;
        Date toDate = null;
        try 
        {
            fromDate = this.validateDate(this.getStartDate(),this.getStartTime());
            toDate = this.validateDate(this.getEndDate(),this.getEndTime());
        } 
        catch (ParseException e) 
        {
            // Unlike execute, this path adds the error without printing a stack trace.
            this.addActionError("Start or end time is invalid.");
            return ERROR;
        }
        
        try 
        {
            // The created event is kept in the event field. Here getDetailsForSaving runs inside
            // the try, so a conversion failure becomes an action error rather than propagating.
            event = CalendarEvent.create(
                    this.getEventSpaceKey(),
                    this.getTitle(),
                    this.getLocation(),
                    fromDate,
                    toDate,
                    this.getTimeZone(),
                    this.getAllDay(),
                    this.getSummary(),
                    this.getDetailsForSaving(),
                    this.getAllowRsvp(),
                    this.getAutoReminder(),
                    this.getCalendars(),
                    this.getEditGroupsString(),
                    this.getViewGroupsString());
        } 
        catch (Exception ex) 
        {
            this.addActionError(ex.getMessage());
            return ERROR;
        }

        return SUCCESS;
    }



    /**
     * Removes an event, optionally notifying its RSVPs.
     * Sets the page to the space home page.
     */
    public String removeEvent()
    {
        // The home page is looked up before the event page is trashed.
        Page homePage = Zen.getSpaceHomePage(this.getEventSpaceKey());
        
        this.getEvent().getFromDate();

        // Send notification emails
        if ("on".equals(this.getAlertRsvps()))
        {
            // Sends one cancellation email per RSVP, each with the same comment.
            for (EventRsvp rsvp : getEvent().getRsvps())
                getEvent().sendEventCancellationEmail(rsvp,this.getComment());
        }

        // Delete event
		Zen.getPageManager().trashPage(this.getPage());

        // For the purposes of displaying the view screen after deletion,
        // set page to space home page
        this.setPage(homePage);
        // Reads the event field, already filled by the getEvent calls above. The view reopens at
        // the first day of the removed event's month; for example, an event on the 17th yields the
        // 1st of that month.
        this.setQueryString("startDate=" + ZenDate.formatSimpleDate(CalendarUtils.getFirstDayOfMonth(event.getFrom())));

        return SUCCESS;
    }
    
    
    public String sendReminders() throws JSONException
    {
        // A JSONException from sending reminders propagates out of the action.
        this.getEvent().sendReminders(this.getComment());
        return SUCCESS;
    }
    


    public void setAlertRsvps(String alertRsvps)
    {
        this.alertRsvps = alertRsvps;
    }


    public void setAllDay(String allDay)
    {
        this.allDay = allDay;
    }


    public void setAllowRsvp(String allowRsvp)
    {
        this.allowRsvp = allowRsvp;
    }


    public void setAutoReminder(String autoReminder)
    {
        this.autoReminder = autoReminder;
    }
    
    
    public void setCalendars(List<String> calendar)
    {
        this.calendars = calendar;
    }
    


    public void setComment(String comment)
    {
        this.comment = comment;
    }
    
    
    public void setDetails(String details)
    {
        this.details = details;
    }
    
    
    public void setEditGroupsString(String editGroupsString)
    {
        this.editGroupsString = editGroupsString;
    }
    
    
    public void setEndDate(String end)
    {
        this.endDate = end;
    }
    
    
    public void setEndTime(String end)
    {
        this.endTime = end;
    }
    
    
    public void setEventSpaceKey(String eventSpaceKey)
    {
        this.eventSpaceKey = eventSpaceKey;
    }
    
    
    public void setLocation(String location)
    {
        this.location = location;
    }


    public void setQueryString(String queryString)
    {
        this.queryString = queryString;
    }
    
    
    public void setStartDate(String start)
    {
        this.startDate = start;
    }
    
    
    public void setStartTime(String start)
    {
        this.startTime = start;
    }
    
    
    public void setSummary(String summary)
    {
        this.summary = summary;
    }
    
    
    public void setTimeZoneId(String timeZoneId) 
    {
        this.timeZoneId = timeZoneId;
    }
    
    
    public void setTitle(String title)
    {
        this.title = ZenString.trimToNull(title);
    }
    
    
    public void setViewGroupsString(String viewGroupsString)
    {
        this.viewGroupsString = viewGroupsString;
    }
    
    
    /**
     * Parses the given date and time in the action's time zone.
     */
    protected Date validateDate(String dateString, String timeString) throws ParseException 
    {
        // Joins date and time with a literal "T" and parses the result with SPLIT_DATE_TIME_FORMAT
        // in getTimeZone(), so the same form values give different instants for different
        // timeZoneId values. A ParseException goes to the caller, and both callers turn it into
        // "Start or end time is invalid."
        return ZenDate.parseDateForTimeZone(CalendarUtils.SPLIT_DATE_TIME_FORMAT, dateString + "T" + timeString, this.getTimeZone());
    }
}
