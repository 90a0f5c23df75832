/*
 * Static helpers for a calendar whose events are kept as pages or, in blog mode, as blog posts.
 * They compute Sunday-to-Saturday week, month and day boundaries, format dates and ranges, and
 * create, find and search event pages. In page mode an event page gets a yyyy-MM-dd title prefix
 * and is placed under a yyyy-MM parent page below the space home page. The lookup code reads a
 * page's creation date as the event date. Per-space calendar settings are a map of label to
 * display name, kept through ZenBandanaManager: reads fall back to an older key, and saves go
 * under the current key.
 */
package com.alvolor.events.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.ResultFilter;
import com.atlassian.confluence.search.v2.Search;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.user.User;
import com.alvolor.bandana.ZenBandanaManager;
import com.alvolor.core.Zen;
import com.alvolor.events.module.ZenEventsModuleDescriptor;
import com.alvolor.events.module.ZenEventsPlugin;
import com.alvolor.util.ZenDate;
import com.alvolor.util.ZenFile;
import com.alvolor.util.ZenList;
import com.alvolor.util.ZenMap;
import com.alvolor.util.ZenString;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Utilities for calendar support. This version stores events as pages.
 */
public class CalendarUtils {

    /**
     * Held as a double so daysBetween divides in floating point and can round, instead of
     * truncating a 23-hour day to zero.
     */
    public static final double MILLISECONDS_PER_DAY = 24.0 * 60.0 * 60.0 * 1000.0;
    public static final String DEFAULT_DATE_TIME_FORMAT = "MM/dd/yyyy h:mm a";
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    public static final String DEFAULT_TIME_FORMAT = "h:mm a";
    public static final String DATE_TIME_TIMEZONE_FORMAT = DEFAULT_DATE_TIME_FORMAT + " z";
    public static final String TIME_TIMEZONE_FORMAT = DEFAULT_TIME_FORMAT + " z";
    public static final String SPLIT_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmm";
    public static final String DATE_ONLY_FORMAT = "yyyy/MM/dd";
    public static final String MONTH_ONLY_FORMAT = "yyyy/MM";
    /**
     * Index 0 is a placeholder so that Calendar.DAY_OF_WEEK values index the list directly: SUNDAY
     * is 1 and maps to "SU", SATURDAY is 7 and maps to "SA".
     */
    public static final List<String> DAY_ABBREVIATIONS = Arrays.asList("0", "SU", "MO", "TU", "WE", "TH", "FR", "SA");
    public static final String PAGE_DATE_PREFIX_FORMAT = "yyyy-MM-dd";
    public static final String PAGE_MONTH_ONLY_FORMAT = "yyyy-MM";
    /**
     * Group 1 is the yyyy-MM-dd prefix and group 2 is the rest after at most one space. For a
     * title made of such a prefix, a space and "Team lunch", group 1 is the prefix and group 2 is
     * "Team lunch". Callers use find(), so the pattern is not anchored to the start of the title.
     */
    public static final Pattern PAGE_DATE_PREFIX_REGEX = Pattern.compile("([0-9]{4,4}-[0-9]{2,2}-[0-9]{2,2}) {0,1}(.*)");
    public static final String ICS_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    public static final String ISO_DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'";
    public static final String ICS_FILE_EXTENSION = ".ics";
    /**
     * Current settings key; getCalendarSettings falls back to the older key below when nothing is
     * stored here, and saveCalendarSettings writes only under this one.
     */
    public static final String SPACE_CALENDAR_SETTINGS_KEY = "com.alvolor.events.configuration.space";
    public static final String SPACE_CALENDAR_SETTINGS_KEY_OLD = "com.alvolor.configuration.space.events";
    public static final String SUMMARY_CHAR_LIMIT = "com.alvolor.events.summary.char.limit";
    public static final String DETAILS_SECTION_NAME = "Event Details";
    public static final String DETAILS_MACRO_NAME = "event-details";
    protected static final String ZEN_RSVP_EMAIL_TEMPLATE_PAGE_TITLE = ".zen.event.rsvp";
    protected static final String ZEN_RSVP_EMAIL_TEMPLATE_DEFAULT = "zen-events/templates/rsvp-email.vm";
    protected static final String ZEN_RSVP_EMAIL_TEMPLATE_OVERRIDE = "events/default-event-rsvp.txt";
    protected static final String ZEN_EVENT_CANCELLATION_EMAIL_TEMPLATE_PAGE_TITLE = ".zen.event.cancel";
    protected static final String ZEN_EVENT_CANCELLATION_EMAIL_TEMPLATE_DEFAULT = "zen-events/templates/cancel-email.vm";
    protected static final String ZEN_EVENT_CANCELLATION_EMAIL_TEMPLATE_OVERRIDE = "events/default-event-cancel.txt";
    protected static final String ZEN_EVENT_REMINDER_EMAIL_TEMPLATE_PAGE_TITLE = ".zen.event.reminder";
    protected static final String ZEN_EVENT_REMINDER_EMAIL_TEMPLATE_DEFAULT = "zen-events/templates/reminder-email.vm";
    protected static final String ZEN_EVENT_REMINDER_EMAIL_TEMPLATE_OVERRIDE = "events/default-event-reminder.txt";

    /**
     * Delegates by key to the user-aware overload, which uses the create permission in page mode
     * and the blog permission otherwise.
     */
    public static boolean canCreateEvents(Space aSpace) {
        return canCreateEvents(aSpace.getKey());
    }

    public static boolean canCreateEvents(String spaceKey) {
        return canCreateEvents(spaceKey, Zen.getUser());
    }

    public static boolean canCreateEvents(String spaceKey, User aUser) {
        return usePages() ? Zen.canCreate(spaceKey, aUser) : Zen.canBlog(spaceKey, aUser);
    }

    /**
     * The clone leaves the caller's calendar untouched. Setting the zone keeps the same instant
     * and only changes the fields it reports, so 12:00 UTC becomes 08:00 in a zone four hours
     * behind.
     */
    public static Calendar convert(Calendar aCalendar, TimeZone aTimezone) {
        Calendar calendar = (Calendar)aCalendar.clone();
        calendar.setTimeZone(aTimezone.getWrappedTimeZone());
        return calendar;
    }

    public static Calendar convert(Date aDate, TimeZone aTimezone) {
        return convert(ZenDate.toCalendar(aDate), aTimezone);
    }

    public static Calendar convertToSystemTimezone(Calendar aCalendar) {
        return convert(aCalendar, getSystemTimeZone());
    }

    public static Calendar convertToUserTimezone(Calendar aCalendar) {
        return convert(aCalendar, getUserTimeZone());
    }

    /**
     * The title is dated before the duplicate check, so in page mode two events with the same name
     * on different days do not collide. The body is a zen-section macro rendered to storage format
     * with the space home page as context.
     */
    public static AbstractPage createEventPage(String spaceKey, String title, String details, Date eventDate) throws Exception {
        if (usePages()) {
            title = eventDatedTitle(title, eventDate);
        }

        AbstractPage anotherEventPage = getEventPage(spaceKey, title, eventDate);
        if (anotherEventPage != null) {
            throw new CalendarEventException("An event by this title already exists for the selected date");
        }
        MacroDefinition newMacro = eventPageSectionContent(details, spaceKey);
        String newMacroStorage = Zen.macroAsStorage(Zen.getSpaceHomePage(spaceKey), newMacro);
        Calendar eventCalendar = ZenDate.toCalendar(eventDate);
        // eventCalendar is handed on at creation because the lookups in this class, such as
        // getEventPagesUsingPages and dayOfWeek, take a page's creation date as its event date.
        return usePages() ? Zen.createPage(Zen.getSpace(spaceKey), title,
                newMacroStorage, false, getEventParentPage(spaceKey, eventDate), eventCalendar) : Zen.createBlogPost(Zen.getSpace(spaceKey), title,
                    newMacroStorage, eventCalendar, getSystemTimeNow());
    }

    /**
     * Returns midnight of the same calendar day in aDate's own zone. It works on a clone, so the
     * input keeps its time of day.
     */
    public static Calendar dateOnly(Calendar aDate) {
        Calendar dateOnly = (Calendar)aDate.clone();
        dateOnly.clear();
        dateOnly.setTimeZone(aDate.getTimeZone());
        dateOnly.set(aDate.get(Calendar.YEAR), aDate.get(Calendar.MONTH), aDate.get(Calendar.DAY_OF_MONTH));
        return dateOnly;
    }

    /**
     * The calendar is in the user zone, so the weekday is the one the user sees for the page's
     * creation instant. The result is 1 for Sunday through 7 for Saturday.
     */
    public static int dayOfWeek(AbstractPage abstractPage) {
        Calendar date = getUserTimeNow();
        date.setTime(abstractPage.getCreationDate());
        return date.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Case-insensitive lookup into DAY_ABBREVIATIONS: "mo" gives 2. An unknown abbreviation gives
     * -1 from indexOf.
     */
    public static int dayOfWeek(String dayAbbrev) {
        return DAY_ABBREVIATIONS.indexOf(dayAbbrev.toUpperCase());
    }

    public static String dayOfWeekAbbrev(AbstractPage abstractPage) {
        return DAY_ABBREVIATIONS.get(dayOfWeek(abstractPage));
    }

    /**
     * Both ends are cut to midnight in their own zones before subtracting, so time of day is
     * ignored. Rounding absorbs daylight-saving shifts: a 23-hour day gives 0.958 days, which
     * rounds to 1. The result is negative when day2 comes before day1.
     */
    public static int daysBetween(Calendar day1, Calendar day2) {
        return (int)Math.round((dateOnly(day2).getTimeInMillis() - dateOnly(day1).getTimeInMillis()) / MILLISECONDS_PER_DAY);
    }

    public static int daysBetween(Date start, Date end) {
        return daysBetween(ZenDate.toCalendar(start), ZenDate.toCalendar(end));
    }

    /**
     * Today in the user zone against the page date converted to that zone, so an event yesterday
     * gives -1 and one tomorrow gives 1.
     */
    public static long daysFromNow(AbstractPage abstractPage) {
        return daysBetween(getUserTimeNow(), convert(abstractPage.getCreationDate(), getUserTimeZone()));
    }

    /**
     * Walks the seven days of the Sunday-based week containing aCalendar and counts those that
     * fall in aCalendar's month. When a month starts on a Thursday, the week of the first has
     * Sunday to Wednesday in the previous month, so the count is 3.
     */
    public static int daysInWeekSameMonth(Calendar aCalendar) {
        CalendarRange week = getWeekRange(aCalendar);
        CalendarRange month = getMonthRange(aCalendar);
        int count = 0;
        Calendar day = week.getStart();
        for (int i=0; i<7; i++) {
            if (month.contains(day)) {
                count++;
            }
            // The day handed back by week.getStart() is advanced in place, one day per pass.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return count;
    }

    public static void deleteCalendar(Space aSpace, String aCalendarKey) {
        // getCalendarSettings never returns null, so the removal and save always run.
        Map settings = getCalendarSettings(aSpace);
        if (settings != null) {
            settings.remove(aCalendarKey);
            saveCalendarSettings(aSpace, settings);
        }
    }

    /**
     * Returns null both when the title has no date prefix and when the prefix does not parse; only
     * the parse failure is logged.
     */
    public static Date eventDateFromTitle(String eventTitle) {
        String datePrefix = eventDateStringFromTitle(eventTitle);
        try {
            if (!Zen.isSet(datePrefix)) return null;
            // The SimpleDateFormat has no zone set, so the prefix is read in the JVM default zone.
            return getEventPageDateFormat().parse(datePrefix);
        } catch (ParseException ex) {
            Zen.logError("Failed to parse event date from title: " + eventTitle, ex);
            return null;
        }
    }

    public static String eventDateString(AbstractPage abstractPage) {
        return eventDateString(abstractPage.getCreationDate());
    }

    public static String eventDateString(Date eventDate) {
        // Formatted with the system-zone formatter, which gives the yyyy-MM-dd prefix that
        // eventDatedTitle puts in front of a title.
        return Zen.getSystemDateFormatter().formatGivenString(PAGE_DATE_PREFIX_FORMAT, eventDate);
    }

    public static String eventDateStringFromTitle(String eventTitle) {
        Matcher matcher = PAGE_DATE_PREFIX_REGEX.matcher(eventTitle);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String eventDatedTitle(AbstractPage abstractPage) {
        return eventDatedTitle(abstractPage.getTitle(), abstractPage.getCreationDate());
    }

    public static String eventDatedTitle(String title, Date eventDate) {
        return eventDateString(eventDate)+" "+title;
    }

    public static String eventMonthOnlyString(Date eventDate) {
        return Zen.getSystemDateFormatter().formatGivenString(PAGE_MONTH_ONLY_FORMAT, eventDate);
    }

    public static MacroDefinition eventPageSectionContent(String details, String spaceKey) throws Exception {
        // A null details string yields a body holding only the new details macro. Otherwise the
        // first event-details macro the user supplied is removed first, so the page does not end
        // up with two.
        String newMacroBody = details == null ? "" : stripEventDetailsMacro(details, spaceKey);
        // prepend event details macro
        MacroDefinition detailsMacro = new MacroDefinition(DETAILS_MACRO_NAME, null, null, new HashMap<String,String>());
        // The fresh, parameterless event-details macro is placed in front of the user's content.
        newMacroBody = Zen.macroAsStorage(Zen.getSpaceHomePage(spaceKey), detailsMacro) + newMacroBody;
        Map params = new HashMap<String,String>();
        // Each call gets a new section id, so two event pages built from the same details still
        // carry distinct section ids.
        params.put("id", Zen.safeId());
        params.put("section-name", DETAILS_SECTION_NAME);
        return new MacroDefinition("zen-section", new RichTextMacroBody(newMacroBody), null, params);
    }

    public static String eventTitleFromTitle(String fullTitle) {
        Matcher matcher = PAGE_DATE_PREFIX_REGEX.matcher(fullTitle);
        // Titles without a date prefix come back unchanged. Because find() is unanchored, any text
        // before the first date-shaped run is dropped along with the date.
        return matcher.find() ? matcher.group(2) : fullTitle;
    }

    /**
     * The result follows the configured calendars' order from getKeysSortedByValues, not the order
     * of the labels argument. Labels with no configured calendar are dropped.
     */
    public static List<String> filterCalendarLabels(Space aSpace, List<String> labels) {
        List<String> filtered = new ArrayList<String>();
        ZenMap configuredCalendars = new ZenMap(getCalendarSettings(aSpace));
        for (Object label : configuredCalendars.getKeysSortedByValues()) {
            if (labels.contains(label)) filtered.add((String)label);
        }
        return filtered;
    }

    public static String formatDateOnly(Date aDate, TimeZone aTimeZone) {
        return formatDateTime(aDate, aTimeZone, DEFAULT_DATE_FORMAT, true);
    }

    public static String formatDateRange(CalendarEvent anEvent) {
        return formatDateRange(anEvent.getCalendarRange(), anEvent.getTimeZone());
    }

    /**
     * Only the start date is shown when start and end fall on the same date; otherwise the result
     * is "start - end". The short zone name is appended in both cases.
     */
    public static String formatDateRange(CalendarRange aRange, TimeZone aTimeZone) {
        StringBuilder dateRangeString = new StringBuilder();
        dateRangeString.append(formatDateOnly(aRange.getStartTime(), aTimeZone));
        if (!aRange.getStartDate().equals(aRange.getEndDate())) {
            dateRangeString.append(" - ");
            dateRangeString.append(formatDateOnly(aRange.getEndTime(), aTimeZone));
        }
        dateRangeString.append(" ").append(formatShortTimeZone(aTimeZone));
        return dateRangeString.toString();
    }

    public static String formatDateTime(Calendar aCalendar, TimeZone aTimeZone) {
        return formatDateTime(aCalendar.getTime(), aTimeZone, DEFAULT_DATE_TIME_FORMAT);
    }

    public static String formatDateTime(Date aDate, TimeZone aTimeZone) {
        return formatDateTime(aDate, aTimeZone, DEFAULT_DATE_TIME_FORMAT);
    }

    public static String formatDateTime(Calendar aCalendar, TimeZone aTimeZone, boolean omitTimeZone) {
        return formatDateTime(aCalendar.getTime(), aTimeZone, DEFAULT_DATE_TIME_FORMAT, omitTimeZone);
    }

    public static String formatDateTime(Date aDate, TimeZone aTimeZone, boolean omitTimeZone) {
        return formatDateTime(aDate, aTimeZone, DEFAULT_DATE_TIME_FORMAT, omitTimeZone);
    }

    public static String formatDateTime(Calendar aCalendar, TimeZone aTimeZone, String format) {
        return formatDateTime(aCalendar.getTime(), aTimeZone, format);
    }

    public static String formatDateTime(Date aDate, TimeZone aTimeZone, String format) {
        return formatDateTime(aDate, aTimeZone, format, false);
    }

    public static String formatDateTime(Calendar aCalendar, TimeZone aTimeZone, String format, boolean omitTimeZone) {
        return formatDateTime(aCalendar.getTime(), aTimeZone, format, omitTimeZone);
    }

    /**
     * A null date gives an empty string, with no zone suffix. Otherwise the date is formatted in
     * aTimeZone, and the short zone name is added after a space unless omitTimeZone is set.
     */
    public static String formatDateTime(Date aDate, TimeZone aTimeZone, String format, boolean omitTimeZone) {
        if (aDate == null) return "";
        return Zen.getDateFormatter(aTimeZone).formatGivenString(format, aDate) + (omitTimeZone ? "" : " " + formatShortTimeZone(aTimeZone));
    }

    public static String formatDateTimeRange(CalendarEvent anEvent) {
        return formatDateTimeRange(anEvent.getCalendarRange(), anEvent.getTimeZone());
    }

    /**
     * Three shapes: for identical start and end, only the start; for the same date, the end shows
     * its time only, as in "MM/dd/yyyy h:mm a - h:mm a"; across dates, both show date and time.
     * Each part omits the zone, and one zone name is added at the end.
     */
    public static String formatDateTimeRange(CalendarRange aRange, TimeZone aTimeZone) {
        StringBuilder dateRangeString = new StringBuilder();
        dateRangeString.append(formatDateTime(aRange.getStart(), aTimeZone, true));
        if (!aRange.getStart().equals(aRange.getEnd())) {
            dateRangeString.append(" - ");
            if (aRange.getStartDate().equals(aRange.getEndDate())) {
                dateRangeString.append(formatTime(aRange.getEndTime(), aTimeZone, true));
            } else {
                dateRangeString.append(formatDateTime(aRange.getEnd(), aTimeZone, true));
            }
        }
        dateRangeString.append(" ").append(formatShortTimeZone(aTimeZone));
        return dateRangeString.toString();
    }

    public static String formatISODateTime() {
        return formatISODateTime(new Date());
    }

    public static String formatISODateTime(Date aDate) {
        // Uses a UTC formatter, so the literal 'Z' in the pattern matches the zone the fields are
        // written in.
        return Zen.getUTCDateFormatter().formatGivenString(ISO_DATE_FORMAT, aDate);
    }

    public static String formatIcsDateTime() {
        return formatIcsDateTime(new Date());
    }

    public static String formatIcsDateTime(Date aDate) {
        return Zen.getUTCDateFormatter().formatGivenString(ICS_DATE_FORMAT, aDate);
    }

    /**
     * Builds spans with the classes start, end and timezone. Either format may be blank, but when
     * both are blank the result is empty. The SimpleDateFormat objects only record which formats
     * were given; the actual text comes from formatDateTime with the pattern strings.
     */
    public static String formatRangeForHTML(CalendarEvent anEvent, String dateFormat, String timeFormat) {
        DateFormat dateFormatter = Zen.isSet(dateFormat) ? new SimpleDateFormat(dateFormat) : null;
        DateFormat timeFormatter = Zen.isSet(timeFormat) ? new SimpleDateFormat(timeFormat) : null;
        if (dateFormatter == null && timeFormatter == null) return "";

        ZenList chunks = new ZenList();

        Calendar from = anEvent.getFrom();
        Calendar to = anEvent.getTo();
        TimeZone timeZone = anEvent.getTimeZone();

        ZenList fromz = new ZenList();
        if (dateFormatter != null) {
            fromz.add(formatDateTime(from, timeZone, dateFormat, true));
        }
        if (timeFormatter != null) {
            fromz.add(formatDateTime(from, timeZone, timeFormat, true));
        }
        chunks.add("<span class='start'>");
        chunks.add(fromz.join());
        chunks.add("</span>");

        // With only a date format, the end is shown when the event crosses days. With a time
        // format, it is shown whenever start and end differ. A same-day 9:00 to 10:00 event with
        // both formats gives a start span with date and time, a dash, an end span with just the
        // end time, and a zone span.
        boolean showEnd = (timeFormatter == null && !dateOnly(from).equals(dateOnly(to))) || (timeFormatter != null && !from.equals(to));
        if (showEnd) {
            ZenList toz = new ZenList();
            // The end's date is repeated only when the event spans days, and its time only when
            // the instants differ, so a same-day end shows its time alone.
            if (!dateOnly(from).equals(dateOnly(to)) && dateFormatter != null) {
                toz.add(formatDateTime(to, timeZone, dateFormat, true));
            }
            if (!from.equals(to) && timeFormatter != null) {
                toz.add(formatDateTime(to, timeZone, timeFormat, true));
            }
            chunks.add("-");
            chunks.add("<span class='end'>");
            chunks.add(toz.join());
            chunks.add("</span>");
        }

        // If we have any time, add timezone
        if (timeFormatter != null) {
            chunks.add("<span class='timezone'>");
            chunks.add(formatShortTimeZone(timeZone));
            chunks.add("</span>");
        }

        return chunks.join("");
    }

    public static String formatShortTimeZone(TimeZone aTimeZone) {
        // The first argument asks for the standard-time name, so the label stays the same during
        // daylight-saving periods.
        return aTimeZone.getWrappedTimeZone().getDisplayName(false, java.util.TimeZone.SHORT);
    }

    public static String formatTime(Calendar aCalendar, TimeZone aTimeZone) {
        return formatTime(aCalendar, aTimeZone, false);
    }

    public static String formatTime(Calendar aCalendar, TimeZone aTimeZone, boolean omitTimeZone) {
        return formatDateTime(aCalendar, aTimeZone, DEFAULT_TIME_FORMAT, omitTimeZone);
    }

    public static String formatTime(Date aDate, TimeZone aTimeZone) {
        return formatTime(aDate, aTimeZone, false);
    }

    public static String formatTime(Date aDate, TimeZone aTimeZone, boolean omitTimeZone) {
        return formatDateTime(aDate, aTimeZone, DEFAULT_TIME_FORMAT, omitTimeZone);
    }

    /**
     * Labels with no display name configured fall back to the label itself. Output order and
     * length match the input list.
     */
    public static List<String> getCalendarDisplayNames(Space aSpace, List<String> labels) {
        Map calendarSettings = getCalendarSettings(aSpace);
        List<String> displayNames = new ArrayList<String>();
        for (String label : labels) {
            String aName = (String)calendarSettings.get(label);
            displayNames.add(Zen.isSet(aName) ? aName : label);
        }
        return displayNames;
    }

    public static String getCalendarDownloadFile(CalendarEvent anEvent) {
        return anEvent.getTitle()+ICS_FILE_EXTENSION;
    }

    /**
     * The keys are the calendar labels, ordered as getKeysSortedByValues orders them by display
     * name.
     */
    public static List<String> getCalendarLabels(Space aSpace) {
        List labels = new ArrayList<String>();
        ZenMap configuredCalendars = new ZenMap(getCalendarSettings(aSpace));
        labels.addAll(configuredCalendars.getKeysSortedByValues());
        return labels;
    }

    public static Page getCalendarRootPage(String spaceKey) {
        return getCalendarRootPage(Zen.getSpace(spaceKey));
    }

    public static Page getCalendarRootPage(Space aSpace) {
        return aSpace.getHomePage();
    }

    // note - "load calendar configuration"
    public static Map getCalendarSettings(Space aSpace) {
        // The result is never null: a space with no settings under either key gets a fresh empty
        // map. Changes to that map are not stored unless it is passed to saveCalendarSettings.
        Map settings = getCalendarSettingsRaw(aSpace);
        if (settings == null) {
            // Try older version of settings
            settings = ZenBandanaManager.getEntryAsMap(aSpace, SPACE_CALENDAR_SETTINGS_KEY_OLD);
        }
        return settings == null ? new HashMap() : settings;
    }

    protected static Map getCalendarSettingsRaw(Space aSpace) {
        return ZenBandanaManager.getEntryAsMap(aSpace, SPACE_CALENDAR_SETTINGS_KEY);
    }

    @Deprecated
    public static DateFormat getDateOnlyFormat() {
        return new SimpleDateFormat(DATE_ONLY_FORMAT);
    }

    @Deprecated
    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
    }

    public static CalendarRange getDayRange(Calendar aCalendar) {
        return new CalendarRange(dateOnly(aCalendar), getEndOfDay(aCalendar));
    }

    /**
     * One hour after getDefaultStartTime for the same dateString, so it throws on the same
     * unparseable input.
     */
    public static Date getDefaultEndTime(String dateString) throws ParseException {
        Calendar endTime = getUserTimeNow();
        endTime.setTime(getDefaultStartTime(dateString));
        endTime.add(Calendar.HOUR, 1);
        return endTime.getTime();
    }

    /**
     * A readable override file wins. Otherwise the packaged Velocity template is rendered with the
     * default macro context, minus its zenCal entry. On any render failure the error message
     * itself is returned as the template text and logged.
     */
    public static String getDefaultEventCancellationEmailHtml() {
        String defaultTemplate = getEventCancellationEmailTemplateOverride();
        if (Zen.isSet(defaultTemplate)) return defaultTemplate;
        try {
            Map velocityContext = new HashMap();
            velocityContext.putAll(MacroUtils.defaultVelocityContext());
            velocityContext.remove("zenCal");
            defaultTemplate = VelocityUtils.getRenderedTemplate(ZEN_EVENT_CANCELLATION_EMAIL_TEMPLATE_DEFAULT, velocityContext);
        } catch (Exception ex) {
            defaultTemplate = "Unable to read event cancellation email template from Zen Events plugin.";
            Zen.logError(defaultTemplate, ex);
        }
        return defaultTemplate;
    }

    /**
     * Same resolution order as the cancellation template: override file, then the rendered
     * packaged template, then the logged error text.
     */
    public static String getDefaultEventReminderEmailHtml() {
        String defaultTemplate = getEventReminderEmailTemplateOverride();
        if (Zen.isSet(defaultTemplate)) return defaultTemplate;
        try {
            Map velocityContext = new HashMap();
            velocityContext.putAll(MacroUtils.defaultVelocityContext());
            velocityContext.remove("zenCal");
            defaultTemplate = VelocityUtils.getRenderedTemplate(ZEN_EVENT_REMINDER_EMAIL_TEMPLATE_DEFAULT, velocityContext);
        } catch (Exception ex) {
            defaultTemplate = "Unable to read event reminder email template from Zen Events plugin.";
            Zen.logError(defaultTemplate, ex);
        }
        return defaultTemplate;
    }

    /**
     * Same resolution order as the other email templates: override file, then the rendered
     * packaged template, then the logged error text.
     */
    public static String getDefaultRsvpEmailHtml() {
        String defaultTemplate = getRsvpEmailTemplateOverride();
        if (Zen.isSet(defaultTemplate)) return defaultTemplate;
        try {
            Map velocityContext = new HashMap();
            velocityContext.putAll(MacroUtils.defaultVelocityContext());
            velocityContext.remove("zenCal");
            defaultTemplate = VelocityUtils.getRenderedTemplate(ZEN_RSVP_EMAIL_TEMPLATE_DEFAULT, velocityContext);
        } catch (Exception ex) {
            defaultTemplate = "Unable to read RSVP email template from Zen Events plugin.";
            Zen.logError(defaultTemplate, ex);
        }
        return defaultTemplate;
    }

    public static Date getDefaultStartTime(String dateString) throws ParseException {
        // The hour comes from nextHour in the user zone. The date comes from dateString in
        // yyyy/MM/dd form, read in the user zone, or from that next hour when none is given.
        Calendar startTime = nextHour();
        Calendar inputDate = (Calendar)startTime.clone();
        if (Zen.isSet(dateString)) {
            DateFormat dateOnlyFormat = getDateOnlyFormat();
            dateOnlyFormat.setTimeZone(inputDate.getTimeZone());
            inputDate.setTime(dateOnlyFormat.parse(dateString));
        }
        // Only year, month and day are copied, so the hour and zero minutes from nextHour survive.
        // At 23:10 with a dateString, the start is 00:00 on the given date, not the day after.
        startTime.set(Calendar.YEAR, inputDate.get(Calendar.YEAR));
        startTime.set(Calendar.MONTH, inputDate.get(Calendar.MONTH));
        startTime.set(Calendar.DAY_OF_MONTH, inputDate.get(Calendar.DAY_OF_MONTH));
        return startTime.getTime();
    }

    /**
     * Midnight of the next day minus one millisecond, which is 23:59:59.999 on aCalendar's date in
     * its zone.
     */
    public static Calendar getEndOfDay(Calendar aCalendar) {
        Calendar date = dateOnly(aCalendar);
        date.add(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MILLISECOND, -1);
        return date;
    }

    public static Calendar getEndOfDay() {
        return getEndOfDay(Zen.getUserTimeZone());
    }

    public static Calendar getEndOfDay(TimeZone timeZone) {
        return getEndOfDay(today(timeZone));
    }

    public static CalendarEvent getEvent(AbstractPage abstractPage) {
        return new CalendarEvent(abstractPage);
    }

    /**
     * Only spaces with settings under the current key are included; a space with settings only
     * under the old key is not.
     */
    public static List<Space> getEventCalendarSpaces() {
        List<Space> spaces = new ArrayList<Space>();
        for (Space space : Zen.getAllSpaces()) {
            if (getCalendarSettingsRaw(space) != null) spaces.add(space);
        }
        return spaces;
    }

    /**
     * A missing file or a read failure both give null, which makes the caller fall back to the
     * packaged template.
     */
    public static String getEventCancellationEmailTemplateOverride() {
        try {
            File userSuppliedDefault = new File(Zen.getZenConfigLocation(), ZEN_EVENT_CANCELLATION_EMAIL_TEMPLATE_OVERRIDE);
            if (!userSuppliedDefault.exists()) return null;
            return ZenFile.readFile(userSuppliedDefault);
        } catch (IOException ex) {
            return null;
        }
    }

    public static AbstractPage getEventPage(String spaceKey, String title, Date eventDate) {
        // In page mode the caller has already dated the title, so the lookup is by that title. In
        // blog mode it uses the plain title and the date.
        return usePages() ? (AbstractPage)Zen.getPage(spaceKey, title) : (AbstractPage)Zen.getBlogPost(spaceKey, title, eventDate);
    }

    public static DateFormat getEventPageDateFormat() {
        return new SimpleDateFormat(PAGE_DATE_PREFIX_FORMAT);
    }

    public static DateFormat getEventPageMonthOnlyDateFormat() {
        return new SimpleDateFormat(PAGE_MONTH_ONLY_FORMAT);
    }

    /**
     * Null or empty labels return an empty list without running any search. Page mode searches by
     * label directly; blog mode fetches by period and filters by label afterwards.
     */
    public static List<AbstractPage> getEventPages(Space aSpace, CalendarRange range, int period, int periods, List<String> sortedLabels) {
        if (sortedLabels == null || sortedLabels.isEmpty()) return new ArrayList<AbstractPage>();
        if (usePages()) {
            return getEventPagesUsingPages(aSpace, range, sortedLabels);
        } else {
            List<AbstractPage> eventPages = getEventPagesUsingBlogPosts(aSpace, range, period, periods);
            return Zen.filterByLabels(eventPages, sortedLabels);
        }
    }

    // WARNING: Blog post queries are currently restricted to calendar range and do not
    // examine any labels
    public static List<AbstractPage> getEventPagesUsingBlogPosts(
            Space aSpace,
            CalendarRange range,
            int period,
            int periods) {
        // Starts at a clone of the range start, so the range is not moved. With period
        // Calendar.MONTH and periods 3, it fetches three consecutive month batches starting at
        // that date. period must be a Calendar field constant.
        List<AbstractPage> eventPages = new ArrayList<AbstractPage>();
        Calendar startDate = (Calendar)range.getStart().clone();
        for (int count = 0; count < periods; count ++) {
            List nextBatch = Zen.findBlogPostsInPeriod(aSpace.getKey(), startDate, period);
            eventPages.addAll(nextBatch);
            startDate.add(period, 1);
        }
        return eventPages;
    }

    public static List<AbstractPage> getEventPagesUsingPages(Space aSpace, CalendarRange range, List<String> labels) {
        List eventPages = new ArrayList();
        Page home = Zen.getSpaceHomePage(aSpace);
        // The result cap is Integer.MAX_VALUE, so every matching page the user may see is returned
        // before the date and ancestry checks below.
        SearchResults searchResults = search(aSpace, labels, Integer.MAX_VALUE);
        for (SearchResult searchResult : searchResults.getAll()) {
            // skip results that don't start inside the range
            Date pageDate = searchResult.getCreationDate();
            // The search result's creation date acts as the event start, so results starting
            // outside the range are skipped before any page is loaded.
            if (!range.contains(pageDate)) continue;
            // The page is loaded again by space key and display title. It is kept only when the
            // space home page is among its ancestors, which is where createEventPage puts event
            // pages.
            Page page = Zen.getPage(searchResult.getSpaceKey(), searchResult.getDisplayTitle());
            if (Zen.getAncestors(page).contains(home)) eventPages.add(page);
        }

        return range.filter(eventPages);
    }


    public static Page getEventParentPage(String spaceKey, Date eventDate) throws WikiRenderException {
        // The parent is the yyyy-MM month page directly under the space home page, created with a
        // children listing on first use.
        return Zen.getOrCreatePageWithWikiMarkup(Zen.getSpace(spaceKey), eventMonthOnlyString(eventDate), "{simple-children}", false, getCalendarRootPage(spaceKey));
    }

    public static String getEventReminderEmailTemplateOverride() {
        try {
            File userSuppliedDefault = new File(Zen.getZenConfigLocation(), ZEN_EVENT_REMINDER_EMAIL_TEMPLATE_OVERRIDE);
            if (!userSuppliedDefault.exists()) return null;
            return ZenFile.readFile(userSuppliedDefault);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Works on a copy cut to midnight, so the result is the first of aCalendar's month in its
     * zone.
     */
    public static Calendar getFirstDayOfMonth(Calendar aCalendar) {
        Calendar date = dateOnly((Calendar)aCalendar.clone());
        date.set(Calendar.DAY_OF_MONTH, 1);
        return date;
    }

    /**
     * month is the zero-based Calendar.MONTH value. The day is already 1 before year and month are
     * set, so no short month can roll the result into the next one.
     */
    public static Calendar getFirstDayOfMonth(int year, int month) {
        Calendar date = getFirstDayOfThisMonth();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        return date;
    }

    public static Calendar getFirstDayOfThisMonth() {
        return getFirstDayOfThisMonth(Zen.getUserTimeZone());
    }

    public static Calendar getFirstDayOfThisMonth(TimeZone timeZone) {
        Calendar date = today(timeZone);
        date.set(Calendar.DAY_OF_MONTH, 1);
        return date;
    }

    public static Calendar getFirstDayOfThisWeek() {
        return getFirstDayOfThisWeek(Zen.getUserTimeZone());
    }

    public static Calendar getFirstDayOfThisWeek(TimeZone timeZone) {
        return getFirstDayOfWeek(today(timeZone));
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday, so going back DAY_OF_WEEK minus 1 days lands on Sunday:
     * Wednesday is 4, so it moves back 3. The locale's first day of the week is not consulted.
     */
    public static Calendar getFirstDayOfWeek(Calendar aCalendar) {
        Calendar date = dateOnly((Calendar)aCalendar.clone());
        date.add(Calendar.DAY_OF_MONTH, -1 * (date.get(Calendar.DAY_OF_WEEK) - 1));
        return date;
    }

    /**
     * The first of the month plus one month, minus one day, lands on the month's last day whatever
     * its length, including a leap February.
     */
    public static Calendar getLastDayOfMonth(Calendar aCalendar) {
        Calendar date = getFirstDayOfMonth(aCalendar);
        date.add(Calendar.MONTH, 1);
        date.add(Calendar.DAY_OF_MONTH, -1);
        return date;
    }

    public static Calendar getLastDayOfMonth(int year, int month) {
        return getLastDayOfMonth(getFirstDayOfMonth(year, month));
    }

    public static Calendar getLastDayOfThisMonth() {
        return getLastDayOfMonth(getFirstDayOfThisMonth());
    }

    public static Calendar getLastDayOfThisWeek() {
        // Sunday plus six days, so Saturday of the current week in the user zone.
        Calendar date = getFirstDayOfThisWeek();
        date.add(Calendar.DAY_OF_MONTH, 6);
        return date;
    }

    public static Calendar getLastDayOfWeek(Calendar aCalendar) {
        Calendar date = getFirstDayOfWeek(aCalendar);
        date.add(Calendar.DAY_OF_MONTH, 6);
        return date;
    }

    public static DateFormat getMonthOnlyFormat() {
        return new SimpleDateFormat(MONTH_ONLY_FORMAT);
    }

    /**
     * Runs from midnight on the first to 23:59:59.999 on the last day of aCalendar's month.
     */
    public static CalendarRange getMonthRange(Calendar aCalendar) {
        return new CalendarRange(getFirstDayOfMonth(aCalendar), getEndOfDay(getLastDayOfMonth(aCalendar)));
    }

    public static CalendarRange getMonthRange(int year, int month) {
        return getMonthRange(getFirstDayOfMonth(year, month));
    }

    public static Page getOrCreateEventCancellationEmailTemplate(Space aSpace) throws WikiRenderException {
        Calendar now = getSystemTimeNow();
        // The default template text is built before the call, even when the page already exists.
        // The page sits under the .zen root page, with both timestamps set to the current system
        // time.
        return Zen.getOrCreatePage(aSpace, ZEN_EVENT_CANCELLATION_EMAIL_TEMPLATE_PAGE_TITLE, getDefaultEventCancellationEmailHtml(), false, getOrCreateRoot(aSpace), now, now);
    }

    public static Page getOrCreateEventReminderEmailTemplate(Space aSpace) throws WikiRenderException {
        Calendar now = getSystemTimeNow();
        return Zen.getOrCreatePage(aSpace, ZEN_EVENT_REMINDER_EMAIL_TEMPLATE_PAGE_TITLE, getDefaultEventReminderEmailHtml(), false, getOrCreateRoot(aSpace), now, now);
    }

    public static Page getOrCreateRoot(Space aSpace) throws WikiRenderException {
        return Zen.getOrCreatePageWithWikiMarkup(aSpace, ".zen", "{simple-children}", false);
    }

    public static Page getOrCreateRsvpEmailTemplate(Space aSpace) throws WikiRenderException {
        Calendar now = getSystemTimeNow();
        return Zen.getOrCreatePage(aSpace, ZEN_RSVP_EMAIL_TEMPLATE_PAGE_TITLE, getDefaultRsvpEmailHtml(), false, getOrCreateRoot(aSpace), now, now);
    }

    /**
     * A string of page ids joined by ZenList; getPagesFromIds reads back a string in that form.
     */
    public static String getPageIdsAsString(List<AbstractPage> abstractPages) {
        ZenList ids = new ZenList();
        for (AbstractPage abstractPage : abstractPages) ids.add(abstractPage.getIdAsString());
        return ids.join();
    }

    public static List<AbstractPage> getPagesFromIds(String pageIds) {
        List<AbstractPage> abstractPages = new ArrayList<AbstractPage>();
        for (String pageIdAsString : ZenString.split(pageIds)) {
            // Each id is resolved as either a page or a blog post, so a list from either mode can
            // be restored.
            abstractPages.add(Zen.getPageOrBlogPost(pageIdAsString));
        }
        return abstractPages;
    }

    /*
     * Returns the most appropriate calendar label based on what calendars are currently being
     * displayed, or null if labels don't exist.
     */
    public static String getPreferredCalendar(CalendarEvent anEvent, List<String> displayedCalendarLabels) {
        // With no calendars the result is null. With exactly one, that label is returned even when
        // it is not displayed. With several, the first displayed label the event carries wins, in
        // displayed order.
        if (anEvent.getCalendars().size() < 1) return null;
        if (anEvent.getCalendars().size() < 2) return anEvent.getCalendars().get(0);
        List eventCalendars = anEvent.getCalendars();
        for (String calLabel : displayedCalendarLabels) {
            if (eventCalendars.contains(calLabel)) {
                return calLabel;
            }
        }
        return null;
    }

    public static String getRsvpEmailTemplateOverride() {
        try {
            File userSuppliedDefault = new File(Zen.getZenConfigLocation(), ZEN_RSVP_EMAIL_TEMPLATE_OVERRIDE);
            if (!userSuppliedDefault.exists()) return null;
            return ZenFile.readFile(userSuppliedDefault);
        } catch (IOException ex) {
            return null;
        }
    }

    // setting actually refers to labels
    public static List getSpaceCalendars(String spaceKey) {
        List labelNames = new ArrayList<String>();
        // Takes up to 200 of the space's most popular labels and sorts their names by natural
        // String order, which is case-sensitive.
        List<LabelSearchResult> labelResults = Zen.getLabelManager().getMostPopularLabelsInSpace(spaceKey, 200);
        for (LabelSearchResult label : labelResults) labelNames.add(label.getLabel().getName());
        Collections.sort(labelNames);
        return labelNames;
    }

    public static int getSummaryCharacterLimit(String spaceKey) {
        return getSummaryCharacterLimit(Zen.getSpace(spaceKey));
    }

    public static int getSummaryCharacterLimit(Space aSpace) {
        String limitString = ZenBandanaManager.getEntry(aSpace, SUMMARY_CHAR_LIMIT);
        // An unset entry means 0. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        return Zen.isSet(limitString) ? Integer.parseInt(limitString) : 0;
    }

    public static String getSystemDateTimeFormat(Date aDate) {
        return Zen.getSystemDateFormatter().formatGivenString(DEFAULT_DATE_TIME_FORMAT, aDate);
    }

    public static Calendar getSystemTimeNow() {
        return getTimeNow(getSystemTimeZone());
    }

    public static TimeZone getSystemTimeZone() {
        return Zen.getSystemTimeZone();
    }

    public static List<TimeZone> getTimeZones() {
        return TimeZone.getSortedTimeZones();
    }

    public static Calendar getTimeNow(TimeZone aTimeZone) {
        // The current instant, with fields in the given zone.
        return Calendar.getInstance(aTimeZone.getWrappedTimeZone());
    }

    public static Calendar getUserTimeNow() {
        return getTimeNow(getUserTimeZone());
    }

    public static TimeZone getUserTimeZone() {
        return Zen.getUserTimeZone();
    }

    public static CalendarRange getWeekRange(Calendar aCalendar) {
        // From Sunday midnight to 23:59:59.999 on Saturday of the week containing aCalendar.
        return new CalendarRange(getFirstDayOfWeek(aCalendar), getEndOfDay(getLastDayOfWeek(aCalendar)));
    }

    public static java.util.TimeZone getWrappedUserTimeZone() {
        return Zen.getUserTimeZone().getWrappedTimeZone();
    }

    public static List<ZenEventsModuleDescriptor> getZenEventsPluginDescriptors() {
        return Zen.getPluginAccessor().getEnabledModuleDescriptorsByClass(ZenEventsModuleDescriptor.class);
    }

    public static List<ZenEventsPlugin> getZenEventsPlugins() {
        List<ZenEventsPlugin> plugins = new ArrayList<ZenEventsPlugin>();
        for (ZenEventsModuleDescriptor descriptor : getZenEventsPluginDescriptors()) {
            ZenEventsPlugin plugin = descriptor.getModule();
            // Descriptors that give no module are skipped, so every plugin returned is non-null.
            if (plugin != null) plugins.add(plugin);
        }
        return plugins;
    }

    /**
     * Cuts the current user-zone time to the hour and adds one, so 14:37 gives 15:00. At 23:xx the
     * add rolls over to 00:00 on the next day.
     */
    public static Calendar nextHour() {
        Calendar nextHourDate = getUserTimeNow();
        int thisHour = nextHourDate.get(Calendar.HOUR_OF_DAY);
        nextHourDate = dateOnly(nextHourDate);
        nextHourDate.set(Calendar.HOUR_OF_DAY, thisHour);
        nextHourDate.add(Calendar.HOUR_OF_DAY, 1);
        return nextHourDate;
    }

    public static List<CalendarRange> nextWeeks(int count) {
        List<CalendarRange> periods = new ArrayList<CalendarRange>();
        Calendar start = getFirstDayOfThisWeek();
        for (int i=0; i<count; i++) {
            // Each range covers seven days starting on a Sunday, and start is then moved forward a
            // week. With count 0 the list is empty.
            periods.add(new CalendarRange(start, Calendar.DAY_OF_MONTH, 7));
            start.add(Calendar.DAY_OF_MONTH, 7);
        }
        return periods;
    }

    public static void notifyPluginsBeforeEmailRendering(CalendarEvent anEvent, EventRsvp forRsvp, Map velocityContext) {
        for (ZenEventsPlugin plugin : getZenEventsPlugins()) {
            plugin.beforeEmailRendering(anEvent, forRsvp, velocityContext);
        }
    }

    /**
     * The yyyy/MM/dd format has no zone set, so the text is parsed in the JVM default zone. The
     * result is then cut to midnight.
     */
    public static Calendar parseDateOnly(String dateOnly) throws ParseException {
        Calendar date = ZenDate.toCalendar(getDateOnlyFormat().parse(dateOnly));
        date = dateOnly(date);
        return date;
    }

    /**
     * Parses yyyy/MM text and returns midnight on the first of that month.
     */
    public static Calendar parseMonthOnly(String monthOnly) throws ParseException {
        Calendar date = ZenDate.toCalendar(getMonthOnlyFormat().parse(monthOnly));
        date = dateOnly(date);
        date.set(Calendar.DAY_OF_MONTH, 1);
        return date;
    }

    public static void saveCalendarSettings(Space aSpace, Map calendarSetting) {
        // getCalendarSettings never returns null, so the null check does not change the result.
        // The given entries are merged over the stored ones, which may come from the old key, and
        // the merged map is written under the current key.
        Map<String,String> existing = getCalendarSettings(aSpace);
        if (existing == null) existing = new HashMap<String,String>();
        existing.putAll(calendarSetting);
        ZenBandanaManager.saveEntry(aSpace, SPACE_CALENDAR_SETTINGS_KEY, existing);
    }

    public static SearchResults search(Space calendarSpace, List<String> labels, int maxResults) {
        // All three queries are ANDed: in the space, carrying any one of the labels, and of page
        // content type.
        Set<SearchQuery> searchQueries = new HashSet<SearchQuery>();
        // space
        searchQueries.add(new InSpaceQuery(calendarSpace.getKey()));
        // labels
        Set<SearchQuery> labelQueries = new HashSet<SearchQuery>();
        for (String labelString : labels) labelQueries.add(new LabelQuery(labelString));
        searchQueries.add(BooleanQuery.composeOrQuery(labelQueries));
        // pages only
        searchQueries.add(new ContentTypeQuery(Arrays.asList(new ContentTypeEnum[]{ContentTypeEnum.PAGE})));

        SearchQuery query = BooleanQuery.composeAndQuery(searchQueries);
        // Results are sorted by modification time, oldest first, limited to content the current
        // user may see, and capped at maxResults.
        SearchSort sort = new ModifiedSort(SearchSort.Order.ASCENDING);
        SearchFilter securityFilter = SiteSearchPermissionsSearchFilter.getInstance();
        ResultFilter resultFilter = new SubsetResultFilter(maxResults);

        Search search = new Search(query, sort, securityFilter, resultFilter);
        try {
            return Zen.getSearchManager().search(search);
        } catch (InvalidSearchException ex) {
            Zen.logError("Failed to run calendar event search.", ex);
            // An invalid search is logged and reported as no results, so callers get an empty list
            // rather than an exception.
            return LuceneSearchResults.EMPTY_RESULTS;
        }
    }

    public static void sendAutomatedEventReminders() throws JSONException {
        for (Space space : getEventCalendarSpaces()) {
            sendAutomatedEventReminders(space);
        }
    }

    public static void sendAutomatedEventReminders(Space aSpace) throws JSONException {
        // The window is the next 24 hours from the current system time. The period arguments on
        // the next line are used only in blog mode.
        CalendarRange range = new CalendarRange(getSystemTimeNow(), Calendar.HOUR, 24);
        for (AbstractPage abstractPage : getEventPages(aSpace, range, Calendar.MONTH, 1, getCalendarLabels(aSpace))) {
            CalendarEvent anEvent = new CalendarEvent(abstractPage);
            if (anEvent.isAllowRsvp() && !anEvent.wasAutomatedReminderSent()) {
                anEvent.sendReminders("(This is an automated reminder.)");
                // Marking comes after sending, so an exception from sendReminders leaves the event
                // unmarked and eligible on the next run. An event already marked is skipped, so it
                // gets one automated reminder.
                anEvent.markAutomatedReminderSent();
            }
        }
    }

    public static void setSummaryCharacterLimit(Space aSpace, String limitString) {
        ZenBandanaManager.saveEntry(aSpace, SUMMARY_CHAR_LIMIT, limitString);
    }

    /*
     * Removes the first details macro from user-provided details.
     * Note: all other macros in the user-provided details are kept and converted into storage format.
     */
    public static String stripEventDetailsMacro(String storageFormat, String spaceKey) throws Exception {
        Page contextPage = Zen.getSpaceHomePage(spaceKey);
        final List<MacroDefinition> macros = Zen.extractMacrosFromStorageFormat(contextPage, storageFormat, DETAILS_MACRO_NAME);
        // Without any event-details macro, the input is returned as is and is not re-serialized.
        if (macros.isEmpty()) return storageFormat;
        final ConversionContext context = Zen.getConversionContext(contextPage);
        return Zen.getXhtmlContent().replaceMacroDefinitionsWithString(storageFormat, context, new MacroDefinitionReplacer() {
            @Override
            public String replace(MacroDefinition md) throws XhtmlException {
                // The macro equal to the first one found becomes an empty string. Every other
                // macro is converted back to storage format with the home page context.
                return md.equals(macros.get(0)) ? "" : Zen.getXhtmlContent().convertMacroDefinitionToStorage(md, context);
            }
        });
    }

    public static Calendar today() {
        return today(Zen.getUserTimeZone());
    }

    public static Calendar today(TimeZone timeZone) {
        // Midnight today in the given zone.
        return dateOnly(getTimeNow(timeZone));
    }

    public static boolean usePages() {
        // Returns true, so every mode check in this class takes the page branch.
        return true;
    }

}
