/*
 * Manages a space's calendar settings: a map from lowercased calendar label to display name, plus
 * a summary character limit. execute loads the stored limit into the summaryCharLimit string
 * field, and save writes that field back unchanged. saveCalendar (also reached through
 * modifyCalendar) checks one label/display pair and stores it. deleteCalendar removes the calendar
 * named by entry. validate adds errors for users who can administer neither Confluence nor the
 * space, and for a limit that is not an int.
 */
package com.alvolor.events.actions;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarSettingsAction extends AbstractSpaceAction 
{
    protected String entry;
    protected String displayString;
    protected String summaryCharLimit;
    /**
     * Filled on first call to getValueMap and then reused for the life of this action instance, so
     * later changes to the stored settings are not seen by the same instance.
     */
    protected Map valueMap;
    
    /**
     * Goes through the same checks and store path as saveCalendar, so editing a label works like
     * adding one.
     */
    public String modifyCalendar()
    {
        return this.saveCalendar();
    }
    
    
    /**
     * Saves a label+label display pair for a calendar entry.
     */
    public String saveCalendar()
    {
        // Check label validity
        if (!Zen.isValidLabelName(this.getEntry()))
            addActionError(getText("calendar.settings.label.invalid"));
        
        // Check display name
        if (!Zen.isSet(getDisplayString()))
            addActionError(getText("calendar.settings.label.invalid"));
        
        // Both checks run before this test, so an invalid label and an empty display name are
        // reported together.
        if (hasActionErrors())
            return ERROR;
        
        // Store the supplied label/display name
        Map calSetting = new HashMap();
        // Only the label is lowercased, so "Team" and "team" become the same key; the display
        // string is stored as typed.
        calSetting.put(this.getEntry().toLowerCase(),this.getDisplayString());
        CalendarUtils.saveCalendarSettings(this.getSpace(),calSetting);
        return SUCCESS;
    }

    public String execute()
    {
        int limit = CalendarUtils.getSummaryCharacterLimit(getSpace());
        // A limit of zero or less is shown as an empty field, for example 0 gives "" and 120 gives
        // "120".
        setSummaryCharLimit(limit > 0 ? String.valueOf(limit) : "");
        
        return SUCCESS;
    }
    
    public String save()
    {
        // The raw string is passed on; validate only checks it for int parsing when Zen.isSet
        // accepts it.
        CalendarUtils.setSummaryCharacterLimit(getSpace(), getSummaryCharLimit());
        return SUCCESS;
    }
    
    public String deleteCalendar()
    {
        // The entry is passed as supplied, without the lowercasing that saveCalendar applies to
        // keys.
        CalendarUtils.deleteCalendar(this.getSpace(),getEntry());
        return SUCCESS;
    }
    
    public String getEntry()
    {
        // Null is replaced with "" so callers and the label check never receive null.
        if ( entry == null ) entry = "";
        return entry;
    }
    
    public List getEventsUsingCalendar(String calendarLabel)
    {
        // CalendarUtils.usePages picks whether events are searched as pages or as blog posts.
        ContentTypeEnum type = CalendarUtils.usePages() ? ContentTypeEnum.PAGE : ContentTypeEnum.BLOG;
        return Zen.searchContentByLabelString(getSpaceKey(), 
                                         Arrays.asList(new String[]{calendarLabel}),
                                         Arrays.asList(new ContentTypeEnum[]{type}));
    }
    
    public Map getValueMap()
    {
        if (valueMap == null)
            valueMap = CalendarUtils.getCalendarSettings(this.getSpace());
        return valueMap;
    }
    
    public void setEntry(String aEntry)
    {
        this.entry = aEntry;
    }
    
    
    /**
     * Returns the keys of the supplied Map in alphabetical order.
     * @param aMap Map
     * @return List of String
     */
    public List sortKeys(Map aMap)
    {
        // A null map gives an empty list instead of an exception.
        if (aMap == null) 
            return new ArrayList();
        
        List keys = new ArrayList(aMap.keySet());
        // Uses natural ordering, so keys must be mutually Comparable, such as all Strings, or sort
        // throws ClassCastException.
        Collections.sort(keys);
        
        return keys;
    }

    @Override
    public void validate()
    {
        super.validate();
        // An error is added unless the user is a Confluence administrator or can administer this
        // space.
        if (!Zen.isConfluenceAdministrator() && !Zen.canAdministerSpace(getSpace())) 
        {
            addActionError(getText("config.insufficient.permissions"));
        }
        
        if (Zen.isSet(getSummaryCharLimit()))
        {
            try
            {
                // Parsed only as a check and the result is discarded: "abc", "12.5" or a value
                // outside int range adds an error, while an unset value skips the check.
                Integer.parseInt(getSummaryCharLimit());
            }
            catch (NumberFormatException ex)
            {
                addActionError("Invalid summary character limit.", new Object[]{ex});
            }
        }
    }

    public String getDisplayString()
    {
        if (displayString == null) displayString = "";
        return displayString;
    }


    public void setDisplayString(String displayString)
    {
        this.displayString = displayString;
    }


    public String getSummaryCharLimit()
    {
        return summaryCharLimit;
    }


    public void setSummaryCharLimit(String summaryCharLimit)
    {
        this.summaryCharLimit = summaryCharLimit;
    }
}
