/*
 * Builds an iCalendar file for the event on the current page. It wraps the page in a CalendarEvent
 * and renders the ics Velocity template with that event and the current system time. The text is
 * written to a file in Confluence's temporary directory. The current user is then allowed to
 * download the file, and downloadPath is exposed with a text/calendar content type.
 */
package com.alvolor.events.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.setup.webwork.ConfluenceVelocityManager;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarEvent;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.util.ZenFile;

import java.io.File;

import org.apache.velocity.context.Context;

public class DownloadEventAction extends AbstractPageAction
{
    private static final String ICS_TEMPLATE = "zen-events/templates/ics.vm";

    protected String downloadPath;

    public String execute() throws Exception
    {
        CalendarEvent event = new CalendarEvent(this.getPage());
        // The file name comes from CalendarUtils for this event, so downloading the same event
        // again writes to the file it names.
        File ics = ZenFile.getConfluenceTempDirectoryPath(CalendarUtils.getCalendarDownloadFile(event));
        
        Context context = ConfluenceVelocityManager.getConfluenceVelocityContext();
        context.put("event", event);
        // The template receives the time as a Date from getTime, not the Calendar itself.
        context.put("now", CalendarUtils.getSystemTimeNow().getTime());
        String data = Zen.renderPluginResourceWithVelocityContext(DownloadEventAction.ICS_TEMPLATE, context);        
        ZenFile.write(data, ics);

        // The query parameter asks for the file to be served as text/calendar.
        this.setDownloadPath(ZenFile.prepareDownloadPath(ics.getPath()) + "?contentType=text/calendar");
        // Allow the current user to download the file
        ZenFile.allowUserToDownload(ics);

        return SUCCESS;
    }

    public String getDownloadPath()
    {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath)
    {
        this.downloadPath = downloadPath;
    }
}
