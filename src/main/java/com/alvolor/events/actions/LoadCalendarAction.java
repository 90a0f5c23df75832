/*
 * Builds a month view of event pages for the space named by spaceKey. dateString is parsed with
 * DATE_ONLY_FORMAT in the system time zone, and calendars is split into a label list. execute
 * wraps both in a MonthlyCalendar held in the calendar field. getBlogs lists event pages for the
 * month that starts at the parsed date. getStartDate parses dateString again on every call.
 */
package com.alvolor.events.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarRange;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.events.model.MonthlyCalendar;
import com.alvolor.util.ZenDate;
import com.alvolor.util.ZenString;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class LoadCalendarAction extends ConfluenceActionSupport
{
    protected String view;
    protected String dateString;
    protected String spaceKey;
    protected String calendars;

    protected MonthlyCalendar calendar;
    protected CalendarUtils calUtils;
    

    private final static Logger LOGGER = Logger.getLogger(LoadCalendarAction.class);
    private final static String ERROR_PREFIX = "---> LOAD_CALENDAR_ACTION: ";


    /**
     * Action method for loading a calendar.
     */
    public String execute() 
    {
        try
        {
            // A bad dateString surfaces here as a ParseException, before the MonthlyCalendar is
            // built.
            this.validateDate(this.getDateString());
            this.setCalendar(new MonthlyCalendar(this.getSpace(),this.getStartDate(),this.getLabelList()));
        }
        catch (ParseException e) 
        {
            e.printStackTrace();
            this.addActionError("Start or end time is invalid.");
            return ERROR;
        }

        return SUCCESS;
    }
    
    
    // Validates by parsing the action's date string
    protected void validateDate(String dateString) throws ParseException 
    {
        // The parameter is not read; getStartDate parses the dateString field, and its
        // ParseException is the whole validation.
        this.getStartDate();
    }


    /**
     * Logs an exception to the exception log.
     */
    protected void logError(String message, Throwable t)
    {
        LOGGER.error(ERROR_PREFIX + message,t);
    }


    /**
     * Logs warning/error messages.
     */
    protected void logError(String message)
    {
        LOGGER.error(ERROR_PREFIX + message);
    }
    
    
    public String getView()
    {
        return view;
    }


    public void setView(String type)
    {
        view = type;
    }


    public List getBlogs() throws Exception
    {
        // The range covers one month, counted from the parsed start date.
        CalendarRange range = new CalendarRange(this.getStartDate(), Calendar.MONTH, 1);
        return CalendarUtils.getEventPages(this.getSpace(), range, Calendar.MONTH, 1,this.getLabelList());
    }
    
    
    public List<String> getLabelList()
    {
        // Splits the calendars string with ZenString.split to get the label filter used for both
        // the calendar and getBlogs.
        return ZenString.split(this.getCalendars());
    }


    public MonthlyCalendar getCalendar()
    {
        return calendar;
    }


    public Space getSpace() 
    {
        // The space is looked up again on each call, using whatever spaceKey currently holds.
        return Zen.getSpace(this.getSpaceKey());
    }
    
    
    public Calendar getStartDate() throws ParseException
    {
        Calendar start = CalendarUtils.getFirstDayOfThisMonth();
        Calendar parsed = ZenDate.toCalendar(ZenDate.parseDateForSystemTimeZone(CalendarUtils.DATE_ONLY_FORMAT,this.getDateString()));
        // set replaces only year, month and day, so for a parsed date on the 17th the result is
        // the 17th, not the 1st. The time-of-day fields keep the values from
        // getFirstDayOfThisMonth.
        start.set(parsed.get(Calendar.YEAR), parsed.get(Calendar.MONTH), parsed.get(Calendar.DATE));
        return start;
    }


    public String getDateString()
    {
        return dateString;
    }


    public void setDateString(String dateString)
    {
        this.dateString = dateString;
    }
    


    public String getSpaceKey() 
    {
        return spaceKey;
    }


    public void setSpaceKey(String spaceKey) 
    {
        this.spaceKey = spaceKey;
    }
    
    
    public CalendarUtils getCalUtils()
    {
        // Created on first use and then reused for this action instance.
        if (calUtils == null)
            calUtils = new CalendarUtils();
        return calUtils;
    }


    public String getCalendars()
    {
        return calendars;
    }


    public void setCalendars(String displayedCalendars)
    {
        this.calendars = displayedCalendars;
    }


    public void setCalendar(MonthlyCalendar calendar)
    {
        this.calendar = calendar;
    }
}
