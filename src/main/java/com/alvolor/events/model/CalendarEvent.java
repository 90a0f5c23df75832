/*
 * Represents a calendar event backed by a Confluence page. The page's creation date is the start,
 * its labels are the calendars, its permissions are the view and edit groups, and the other
 * attributes are key/value raw data stored on the page through Zen. Getters load each value from
 * the page on first read and cache it, and setters overwrite that cache. The save methods write
 * cached values back, so a value set before saving is the one persisted. RSVPs are kept as one
 * JSON array under a single key, and emails are rendered from Velocity templates held on pages in
 * the event's space.
 */
package com.alvolor.events.model;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.user.User;
import com.opensymphony.util.TextUtils;
import com.alvolor.core.Zen;
import com.alvolor.model.ZenSection;
import com.alvolor.util.ZenDate;
import com.alvolor.util.ZenList;
import com.alvolor.util.ZenString;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class CalendarEvent {

  /**
   * Keys for the page's raw data. DETAILS_KEY is only read as a fallback for the summary and is
   * cleared on every metadata save; AUTO_REMINDER_SENT_KEY is written only by
   * markAutomatedReminderSent.
   */
  protected static final String FROM_DATE_KEY          = "com.stepstonetech.zen.events.event.from";
  protected static final String TO_DATE_KEY            = "com.stepstonetech.zen.events.event.to";
  protected static final String TIME_ZONE_KEY          = "com.stepstonetech.zen.events.event.time.zone";
  protected static final String ALL_DAY_KEY            = "com.stepstonetech.zen.events.event.all.day";
  protected static final String LOCATION_KEY           = "com.stepstonetech.zen.events.event.where";
  protected static final String SUMMARY_KEY            = "com.stepstonetech.zen.events.event.summary";
  protected static final String ALLOW_RSVP_KEY         = "com.stepstonetech.zen.events.event.allow.rsvp";
  protected static final String AUTO_REMINDER_KEY      = "com.stepstonetech.zen.events.event.auto.reminder";
  protected static final String DETAILS_KEY            = "com.stepstonetech.zen.events.event.details";
  protected static final String RSVP_KEY               = "com.stepstonetech.zen.events.event.rsvp";
  protected static final String AUTO_REMINDER_SENT_KEY = "com.stepstonetech.zen.events.event.auto.reminder.sent";

  /**
   * Nearly every getter dereferences this page without a null check, so it must be set before any
   * lazy value is read.
   */
  protected AbstractPage confluencePage;
  /**
   * Pending title and start date, consumed only by save(); getTitle and getFromDate keep reading
   * the page until then.
   */
  protected String       title;
  protected String       location;
  protected Date         fromDate;
  protected Date         toDate;
  protected TimeZone     timeZone;
  /**
   * Each flag holds "on" when enabled and "" when disabled once a setter has run; null means not
   * yet loaded from the page.
   */
  protected String       allDay;
  protected String       allowRsvp;
  protected String       autoReminder;
  /**
   * Built once from getFrom/getTo on first use and not rebuilt when setToDate is called later.
   */
  protected CalendarRange range;
  protected String       summary;
  protected String       details;
  protected List<String> calendars;
  protected List<String> viewGroups;
  protected List<String> editGroups;
  /**
   * Cached RSVP list; registerRsvp and removeRsvp mutate it in place before saveRsvps writes it
   * back.
   */
  protected List<EventRsvp> rsvps;

  /**
   * Used by create(), which attaches the page right after construction.
   */
  protected CalendarEvent() {}

  public CalendarEvent( AbstractPage abstractPage ) {
    this.setConfluencePage( abstractPage );
  }

  /**
   * The page is created first, with the title, details and start date. The remaining attributes
   * are then cached and persisted. A failing label or group check throws after the page already
   * exists.
   */
  public static CalendarEvent create( String spaceKey, String aTitle, String aLocation, Date aFromDate, Date aToDate,
      TimeZone aTimeZone, String allDay, String aSummary, String aDetails, String allowRsvp, String autoReminder,
      List<String> calendarNames, String editGroupsString, String viewGroupsString ) throws Exception {

    AbstractPage eventPage = CalendarUtils.createEventPage( spaceKey, aTitle, aDetails, aFromDate );
    CalendarEvent event = new CalendarEvent();
    event.setConfluencePage( eventPage );
    event.setCalendars( calendarNames );
    event.setEditGroupsString( editGroupsString );
    event.setViewGroupsString( viewGroupsString );

    event.setLocation( aLocation );
    event.setToDate( aToDate );
    event.setTimeZone( aTimeZone );
    event.setAllDay( allDay );
    event.setAllowRsvp( allowRsvp );
    event.setAutoReminder( autoReminder );
    event.setSummary( aSummary );

    // Labels are validated and synced before any restriction is applied, then view groups, edit
    // groups and finally the raw metadata.
    event.saveCalendar();
    event.saveViewGroups();
    event.saveEditGroups();
    event.saveMetaComponents();
    Zen.flushIndexQueue();

    return event;
  }

  public boolean endsBefore( Calendar aCalendar ) {
    // Calendar.before compares instants, so an end at 10:00 is before an argument of 10:01 on the
    // same day; a null argument gives false.
    return aCalendar != null && this.getTo().before( aCalendar );
  }

  public boolean endsOn( Calendar aCalendar ) {
    // Only the date parts are compared, so any end time on the given day matches.
    return aCalendar != null && CalendarUtils.dateOnly( this.getTo() ).equals( CalendarUtils.dateOnly( aCalendar ) );
  }

  /**
   * Loads once from raw data; because setters store "" rather than null, a disabled flag is not
   * reloaded.
   */
  protected String getAllDay() {
    if ( allDay == null ) {
      allDay = this.getRawAllDay();
    }
    return allDay;
  }

  protected String getAllowRsvp() {
    if ( allowRsvp == null ) {
      allowRsvp = this.getRawAllowRsvp();
    }
    return allowRsvp;
  }

  protected String getAutoReminder() {
    if ( autoReminder == null ) {
      autoReminder = this.getRawAutoReminder();
    }
    return autoReminder;
  }

  /**
   * The space-delimited form is what saveCalendar passes to syncLabels.
   */
  public String getCalendarLabelsString() {
    return this.getCalendarLabelsString( " " );
  }

  public String getCalendarLabelsString( String delimiter ) {
    return new ZenList( this.getCalendars() ).join( delimiter );
  }

  /**
   * Label names are mapped to per-space display names and joined with ", " for display.
   */
  public String getCalendarNamesString() {
    List<String> calendarDisplayNames = CalendarUtils.getCalendarDisplayNames( this.getSpace(), this.getCalendars() );
    return new ZenList( calendarDisplayNames ).join( ", " );
  }

  public CalendarRange getCalendarRange() {
    if ( range == null ) {
      range = new CalendarRange( this.getFrom(), this.getTo() );
    }
    return range;
  }

  public List<String> getCalendars() {
    // Defaults to the names of the page's current labels; setCalendars replaces this list
    // wholesale.
    if ( calendars == null ) {
      calendars = new ArrayList<String>();
      for ( Label label : this.getConfluencePage().getLabels() ) {
        calendars.add( label.getName() );
      }
    }

    return calendars;
  }

  public AbstractPage getConfluencePage() {
    return confluencePage;
  }

  public User getCreator() {
    // May return null for a creator the user lookup cannot resolve, so callers here test for null
    // first.
    return Zen.getUser( this.getConfluencePage().getCreatorName() );
  }

  public int getDays() {
    // Adds one so that both the start and the end day are counted: a daysBetween result of 0 for a
    // same-day event gives 1.
    return CalendarUtils.daysBetween( this.getFromDate(), this.getToDate() ) + 1;
  }

  public String getDetails() {
    if ( details == null ) {
      this.setDetails( this.getRawDetails() );
    }
    return details;
  }

  /**
   * Returns the editor-format details unchanged; no separate rendering happens here.
   */
  public String getDetailsHtml() {
    return this.getDetails();
  }

  public List<String> getEditGroups() {
    if ( editGroups == null ) {
      editGroups = Zen.getEditPermissionsGroups( this.getConfluencePage() );
    }
    return editGroups;
  }

  public String getEditGroupsString() {
    return new ZenList( this.getEditGroups() ).join();
  }

  public Calendar getFrom() {
    return ZenDate.toCalendar( this.getFromDate() );
  }

  public Date getFromDate() {
    // Returns null when no page is attached; getToDate relies on this for its fallback chain.
    return this.getConfluencePage() != null ? this.getConfluencePage().getCreationDate() : null;
  }

  public String getLocation() {
    if ( location == null ) {
      this.setLocation( getRawLocation() );
    }
    return location;
  }

  /**
   * Null unless setFromDate was called; save() uses it for both the dated title and the new
   * creation date.
   */
  protected Date getNewFromDate() {
    return fromDate;
  }

  protected String getNewTitle() {
    return title;
  }

  protected String getRawAllDay() {
    return Zen.getRawData( ALL_DAY_KEY, this.getConfluencePage() );
  }

  protected String getRawAllowRsvp() {
    return Zen.getRawData( ALLOW_RSVP_KEY, this.getConfluencePage() );
  }

  protected String getRawAutoReminder() {
    return Zen.getRawData( AUTO_REMINDER_KEY, this.getConfluencePage() );
  }

  protected String getRawDetails() {
    // Prefers the body of the named details section and falls back to the whole page body. The
    // embedded event details macro for this space is stripped, and the result is converted to
    // editor content. Any failure is logged and yields "".
    try {
      ZenSection section = ZenSection.forPage( this.getConfluencePage() );
      MacroDefinition sectionMacro = section.namedZenSection( CalendarUtils.DETAILS_SECTION_NAME );

      String storageFormat = sectionMacro == null
          ? Zen.getBodyAsString( this.getConfluencePage() ) : sectionMacro.getBodyText();

      storageFormat = CalendarUtils.stripEventDetailsMacro( storageFormat, this.getSpace().getKey() );
      return Zen.convertToEditorContent( storageFormat, this.getConfluencePage() );
    } catch ( Exception ex ) {
      Zen.logError( "Failed to process content on page when looking for event details.", ex );
      return "";
    }
  }

  protected String getRawFromDate() {
    return Zen.getRawData( FROM_DATE_KEY, this.getConfluencePage() );
  }

  protected String getRawLocation() {
    return Zen.getRawData( LOCATION_KEY, this.getConfluencePage() );
  }

  protected String getRawRsvp() {
    return Zen.getRawData( RSVP_KEY, this.getConfluencePage() );
  }

  protected String getRawSummary() {
    // Events without a stored summary fall back to the legacy DETAILS_KEY value; the next
    // saveMetaComponents writes it under SUMMARY_KEY and clears DETAILS_KEY.
    String rawSummary = Zen.getRawData( SUMMARY_KEY, this.getConfluencePage() );
    if ( !Zen.isSet( rawSummary ) ) {
      rawSummary = Zen.getRawData( DETAILS_KEY, this.getConfluencePage() );
    }
    return rawSummary;
  }

  protected String getRawTimeZone() {
    return Zen.getRawData( TIME_ZONE_KEY, this.getConfluencePage() );
  }

  protected String getRawToDate() {
    return Zen.getRawData( TO_DATE_KEY, this.getConfluencePage() );
  }

  public int getRsvpMaybeCount() {
    return getRsvpsMaybe().size();
  }

  public int getRsvpNoCount() {
    return getRsvpsNo().size();
  }

  public int getRsvpYesCount() {
    return getRsvpsYes().size();
  }

  public List<EventRsvp> getRsvps() {
    // Parsed once and cached. If the JSON is malformed partway, the error is logged and the
    // entries read before the failure are kept. A blank value gives an empty, still mutable list.
    if ( rsvps == null ) {
      String rawData = getRawRsvp();
      rsvps = new ArrayList<EventRsvp>();

      if ( Zen.isSet( rawData ) ) {
        try {
          JSONArray jsonRsvps = new JSONArray( rawData );
          for ( int i = 0; i < jsonRsvps.length(); i++ ) {
            JSONObject rsvp = jsonRsvps.getJSONObject( i );
            rsvps.add( new EventRsvp( rsvp ) );
          }
        }
        catch ( JSONException ex ) {
          Zen.logError( "Couldn't read RSVP data from event record " + getTitle(), ex );
        }
      }
    }
    return rsvps;
  }

  public List<EventRsvp> getRsvpsMaybe() {
    // Builds a fresh filtered list on every call, so the count methods re-filter each time.
    List<EventRsvp> rsvpList = new ArrayList<EventRsvp>();
    for ( EventRsvp rsvp : this.getRsvps() ) {
      if ( rsvp.isMaybeComing() ) {
        rsvpList.add( rsvp );
      }
    }
    return rsvpList;
  }

  public List<EventRsvp> getRsvpsNo() {
    List<EventRsvp> rsvpList = new ArrayList<EventRsvp>();
    for ( EventRsvp rsvp : this.getRsvps() ) {
      if ( rsvp.isNotComing() ) {
        rsvpList.add( rsvp );
      }
    }
    return rsvpList;
  }

  public List<EventRsvp> getRsvpsYes() {
    List<EventRsvp> rsvpList = new ArrayList<EventRsvp>();
    for ( EventRsvp rsvp : this.getRsvps() ) {
      if ( rsvp.isComing() ) {
        rsvpList.add( rsvp );
      }
    }
    return rsvpList;
  }

  public Space getSpace() {
    return Zen.getSpace( this.getConfluencePage() );
  }

  public String getSummary() {
    if ( summary == null ) {
      this.setSummary( this.getRawSummary() );
    }
    return summary;
  }

  public TimeZone getTimeZone() {
    if ( timeZone == null ) {
      this.initializeTimeZone();
    }
    return timeZone;
  }

  public String getTitle() {
    return this.getConfluencePage().getTitle();
  }

  public String getTitleWithDate() {
    return CalendarUtils.eventDatedTitle( this.getTitleWithoutDate(), this.getFromDate() );
  }

  public String getTitleWithoutDate() {
    return CalendarUtils.eventTitleFromTitle( this.getTitle() );
  }

  public Calendar getTo() {
    return ZenDate.toCalendar( this.getToDate() );
  }

  public Date getToDate() {
    // Fallback order: the stored end date; if none is stored, the start date itself; if parsing
    // failed, start plus one hour (9:00 gives 10:00); if there is no start at all, the current
    // time in the event's time zone.
    if ( toDate == null ) {
      this.initializeToDate();
    }

    if ( toDate == null ) {
      if ( this.getFromDate() != null ) {
        // The copy is modified with one hour added to build the fallback end, for example 9:00
        // becomes 10:00.
        Calendar cal = (Calendar) this.getFrom().clone();
        cal.add( Calendar.HOUR, 1 );
        toDate = cal.getTime();
      }
    }
    if ( toDate == null ) {
      toDate = CalendarUtils.getTimeNow( this.getTimeZone() ).getTime();
    }

    return toDate;
  }

  public String getUrlPath() {
    return getUrlPath( true );
  }

  public String getUrlPath( boolean includeBaseURL ) {
    // Passing false gives the page path alone, for callers that already hold the base URL.
    return ( includeBaseURL ? Zen.getBaseUrl() : "" ) + this.getConfluencePage().getUrlPath();
  }

  public List<String> getViewGroups() {
    if ( viewGroups == null ) {
      viewGroups = Zen.getViewPermissionsGroups( this.getConfluencePage() );
    }
    return viewGroups;
  }

  public String getViewGroupsString() {
    return new ZenList( this.getViewGroups() ).join();
  }

  /**
   * Uses the stored zone ID first, then the creator's time zone, then the system time zone when
   * the creator cannot be resolved.
   */
  protected void initializeTimeZone() {
    if ( Zen.isSet( this.getRawTimeZone() ) ) {
      this.setTimeZone( TimeZone.getInstance( this.getRawTimeZone() ) );
    } else {
      if ( getCreator() != null ) {
        this.setTimeZone( Zen.getUserTimeZone( this.getCreator() ) );
      }
      else {
        this.setTimeZone( Zen.getSystemTimeZone() );
      }
    }
  }

  protected void initializeToDate() {
    // When no end is stored, the end equals the start. A parse failure only prints a trace and
    // leaves toDate null, which getToDate then turns into start plus one hour.
    try {
      if ( !TextUtils.stringSet( this.getRawToDate() ) ) {
        this.setToDate( this.getFromDate() );
      } else {
        // The stored value is in the pattern that saveMetaComponents writes (month/day/four-digit
        // year, 12-hour clock with AM/PM).
        this.setToDate( ZenDate.parseDateForSystemTimeZone( CalendarUtils.DEFAULT_DATE_TIME_FORMAT, this.getRawToDate() ) );
      }
    } catch ( ParseException e ) { e.printStackTrace(); }
  }

  public boolean isAllDay() {
    // Only the exact string "on" counts as enabled; any other stored value reads as false.
    return "on".equals( this.getAllDay() );
  }

  public boolean isAllowRsvp() {
    return "on".equals( this.getAllowRsvp() );
  }

  public boolean isAutoReminder() {
    return "on".equals( this.getAutoReminder() );
  }

  public boolean isOn( Calendar aCalendar ) {
    // True when the event's range overlaps any part of that day, so a multi-day event is on every
    // day it spans.
    return this.getCalendarRange().overlaps( CalendarUtils.getDayRange( aCalendar ) );
  }

  public boolean isOn( CalendarRange calendarRange ) {
    return this.getCalendarRange().overlaps( calendarRange );
  }

  public boolean isOrganizer() {
    // Compares the creator with the current user; false when the creator cannot be resolved.
    return this.getCreator() != null && this.getCreator().equals( Zen.getUser() );
  }

  public boolean isOver() {
    // Measured against the system clock, not the event's time zone.
    return this.endsBefore( CalendarUtils.getSystemTimeNow() );
  }

  public void markAutomatedReminderSent() {
    // Writes the marker that wasAutomatedReminderSent checks for, the literal "yes".
    Zen.saveRawData( AUTO_REMINDER_SENT_KEY, "yes", this.getConfluencePage() );
  }

  public void registerRsvp( User aUser, String response, String comment ) throws Exception {

    // An existing entry for the same username is updated in place instead of being appended, so
    // one user keeps one entry.
    EventRsvp rsvp = rsvpForUser( aUser );
    boolean update = rsvp != null;
    if ( !update ) {
      rsvp = new EventRsvp();
    }
    rsvp.setUser( aUser );
    rsvp.setResponse( response );
    rsvp.setComment( comment );

    if ( !update ) {
      this.getRsvps().add( rsvp );
    }

    // The whole list is saved before the email is sent, and sendEmail swallows mail failures, so a
    // failed email does not undo the RSVP.
    this.saveRsvps();
    sendEmailConfirmation( rsvp );
  }

  public void removeRsvp( String username ) throws Exception {
    // With no match the lookup gives null, nothing is removed, and the unchanged list is still
    // saved.
    EventRsvp rsvp = rsvpForUser( username );
    this.getRsvps().remove( rsvp );
    this.saveRsvps();
  }

  public EventRsvp rsvpForUser() {
    return rsvpForUser( Zen.getUser() );
  }

  public EventRsvp rsvpForUser( String username ) {
    // Returns the first entry whose username matches.
    for ( EventRsvp rsvp : this.getRsvps() ) {
      if ( rsvp.getUsername().equals( username ) ) {
        return rsvp;
      }
    }
    return null;
  }

  public EventRsvp rsvpForUser( User aUser ) {
    // A null user yields null instead of a lookup.
    return aUser == null ? null : this.rsvpForUser( aUser.getName() );
  }

  public void save() throws Exception {
    // The dated title is built from the pending title and start date set through setTitle and
    // setFromDate. A later group check can still throw after the title and details have been
    // written.
    Zen.saveTitlePreservingDraft( this.getConfluencePage(),
        CalendarUtils.eventDatedTitle( this.getNewTitle(), this.getNewFromDate() ) );

    this.saveDetails();
    this.saveCalendar();
    this.saveViewGroups();
    this.saveEditGroups();
    // The start date is stored as the page's creation date, the value getFromDate reads back.
    Zen.saveCreationDatePreservingDraft( this.getConfluencePage(), this.getNewFromDate() );
    this.saveMetaComponents();
    this.saveRsvps();
    Zen.flushIndexQueue();
  }

  private void saveCalendar() throws CalendarEventException {
    // Every name is validated before syncing, so one invalid name throws and leaves the labels
    // unchanged.
    for ( String labelName : this.getCalendars() ) {
      if ( !Zen.isValidLabelName( labelName ) )
      {
        throw new CalendarEventException( "Invalid events name." );
      }
    }
    Zen.syncLabels( this.getConfluencePage(), this.getCalendarLabelsString() );
  }

  protected void saveDetails() throws Exception {
    ZenSection section = ZenSection.forPage( this.getConfluencePage() );
    MacroDefinition sectionMacro = section.namedZenSection( CalendarUtils.DETAILS_SECTION_NAME );
    // Whether the page has a draft is passed through to both the section creation and the macro
    // replacement.
    boolean useDraft = Zen.hasDraft( this.getConfluencePage() );

    // With no named details section, the page's sections are ensured and the first zen-section
    // macro is renamed to the details section; that macro is then replaced with freshly built
    // content.
    if ( sectionMacro == null ) {
      section.ensureZenSections( null, useDraft );
      sectionMacro = Zen.firstMacro( this.getConfluencePage(), "zen-section" );
      sectionMacro.getParameters().put( "section-name", CalendarUtils.DETAILS_SECTION_NAME );
    }

    MacroDefinition newMacro = CalendarUtils.eventPageSectionContent( this.getDetails(), this.getSpace().getKey() );
    Zen.replaceMacro( this.getConfluencePage(), sectionMacro, newMacro, "", false, useDraft );
  }

  protected void saveEditGroups() throws CalendarEventException {
    // An empty list skips the membership check; a non-empty list must pass Zen.isGroupMember for
    // the current user. An unknown group name becomes a CalendarEventException listing all groups.
    if ( !this.getEditGroups().isEmpty() && !Zen.isGroupMember( this.getEditGroups() ) ) {
      throw new CalendarEventException( "You must be a member of an edit restriction group." );
    }

    try {
      Zen.syncEditPermissionsGroups( this.getConfluencePage(), this.getEditGroups() );
    }
    catch ( GroupNotFoundException ex ) {
      throw new CalendarEventException( "Invalid group name in " + this.getEditGroups() );
    }
  }

  protected void saveMetaComponents() {
    // Each getter loads from the page when nothing was set, so unchanged attributes are written
    // back as they were.
    Zen.saveRawData( LOCATION_KEY, this.getLocation(), this.getConfluencePage() );
    Zen.saveRawData( ALLOW_RSVP_KEY, this.getAllowRsvp(), this.getConfluencePage() );
    // The end date is written in the system date-time format, the same pattern initializeToDate
    // parses back.
    Zen.saveRawData( TO_DATE_KEY, CalendarUtils.getSystemDateTimeFormat( this.getToDate() ), this.getConfluencePage() );
    // The zone ID written here is what initializeTimeZone passes to TimeZone.getInstance on the
    // next load.
    Zen.saveRawData( TIME_ZONE_KEY, this.getTimeZone().getID(), this.getConfluencePage() );
    Zen.saveRawData( ALL_DAY_KEY, this.getAllDay(), this.getConfluencePage() );
    Zen.saveRawData( AUTO_REMINDER_KEY, this.getAutoReminder(), this.getConfluencePage() );
    Zen.saveRawData( SUMMARY_KEY, this.getSummary(), this.getConfluencePage() );
    // Writing null clears the legacy details entry now that the summary lives under SUMMARY_KEY.
    Zen.saveRawData( DETAILS_KEY, null, this.getConfluencePage() );
  }

  protected void saveRsvps() {
    // Rewrites the full array on every call, including when the list is empty.
    JSONArray jsonRsvps = new JSONArray();
    for ( EventRsvp rsvp : this.getRsvps() ) {
      jsonRsvps.put( rsvp.getRsvpData() );
    }
    Zen.saveRawData( RSVP_KEY, jsonRsvps.toString(), this.getConfluencePage() );
  }

  protected void saveViewGroups() throws CalendarEventException {
    // Same rule as saveEditGroups, applied to the view restriction groups.
    if ( !this.getViewGroups().isEmpty() && !Zen.isGroupMember( this.getViewGroups() ) ) {
      throw new CalendarEventException( "You must be a member of a view restriction group." );
    }

    try {
      Zen.syncViewPermissionsGroups( this.getConfluencePage(), this.getViewGroups() );
    }
    catch ( GroupNotFoundException ex ) {
      throw new CalendarEventException( "Invalid group name in " + this.getViewGroups() );
    }
  }

  public void sendEmail( EventRsvp rsvp, String subject, String message, String template ) {
    try {
      @SuppressWarnings( "unchecked" )
      Map velocityContext = new HashMap();
      velocityContext.putAll( MacroUtils.defaultVelocityContext() );

      velocityContext.put( "rsvp", rsvp );
      velocityContext.put( "event", this );
      velocityContext.put( "message", message );

      CalendarUtils.notifyPluginsBeforeEmailRendering( this, rsvp, velocityContext );
      String emailStorageFormat = VelocityUtils.getRenderedContent( template, new VelocityContext( velocityContext ) );

      String body = Zen.render( emailStorageFormat, this.getConfluencePage() );

      Email email = new Email();
      email.setSubject( subject );
      email.setTo( rsvp.getEmail() );
      email.setFromRequired( false );
      // The sender name is the creator's full name, or null when the creator cannot be resolved.
      email.setFromName( getCreator() != null ? getCreator().getFullName() : null );
      email.setBody( body );
      email.setHtml( true );
      email.send();
    }
    catch ( Exception ex ) {
      Zen.logError( "Failed to send RSVP email.", ex );
    }
  }

  public void sendEmailConfirmation( EventRsvp rsvp ) {
    try {
      // Produces a subject such as "RSVP: " plus the response plus " to " plus the undated title.
      // The template page is fetched, or created when missing, in the event's space.
      String subject = "RSVP: " + rsvp.getResponse() + " to " + this.getTitleWithoutDate();
      Page emailTemplatePage = CalendarUtils.getOrCreateRsvpEmailTemplate( this.getSpace() );
      String emailTemplate = Zen.getBodyAsString( emailTemplatePage );
      sendEmail( rsvp, subject, null, emailTemplate );
    }
    catch ( WikiRenderException ex ) {
      Zen.logError( "Unable to render template for event RSVP confirmation email.", ex );
    }
  }

  public void sendEventCancellationEmail( EventRsvp rsvp, String message ) {
    try {
      // The cancellation text is passed in as the template's message.
      String subject = "Cancelled: " + this.getTitleWithoutDate();
      Page emailTemplatePage = CalendarUtils.getOrCreateEventCancellationEmailTemplate( this.getSpace() );
      String emailTemplate = Zen.getBodyAsString( emailTemplatePage );
      sendEmail( rsvp, subject, message, emailTemplate );
    }
    catch ( WikiRenderException ex ) {
      Zen.logError( "Unable to render template for event cancellation email.", ex );
    }
  }

  public void sendEventReminderEmail( EventRsvp rsvp, String message ) {
    try {
      // Each reminder uses the space's reminder template page, created when missing.
      String subject = "Event Reminder: " + this.getTitleWithoutDate();
      Page emailTemplatePage = CalendarUtils.getOrCreateEventReminderEmailTemplate( this.getSpace() );
      String emailTemplate = Zen.getBodyAsString( emailTemplatePage );
      sendEmail( rsvp, subject, message, emailTemplate );
    } catch ( WikiRenderException ex ) {
      Zen.logError( "Unable to render template for event reminder email.", ex );
    }
  }

  /**
   * Every RSVP gets a reminder. The creator is also sent one, as "Maybe", unless the creator is
   * already among the RSVPs or no longer exists.
   */
  public void sendReminders( String message ) throws JSONException {
    boolean organizerReminded = this.getCreator() == null;

    for ( EventRsvp rsvp : this.getRsvps() ) {
      this.sendEventReminderEmail( rsvp, message );
      // When the creator is null, organizerReminded starts true, so the short-circuit never calls
      // getName on a null creator.
      organizerReminded = organizerReminded || this.getCreator().getName().equals( rsvp.getUsername() );
    }

    if ( !organizerReminded ) {
      // This synthetic RSVP is used only for the email; it is not added to the list or saved.
      EventRsvp rsvp = new EventRsvp( this.getCreator(), EventRsvp.RSVP_MAYBE, "You did not RSVP." );
      this.sendEventReminderEmail( rsvp, message );
    }
  }

  public void setAllDay( String allDay ) {
    // A blank or null value is stored as "" so the lazy getter does not reload it from the page.
    this.allDay = Zen.isSet( allDay ) ? allDay : "";
  }

  public void setAllDay( boolean isAllDay ) {
    this.setAllDay( isAllDay ? "on" : "" );
  }

  public void setAllowRsvp( String allowRsvp ) {
    this.allowRsvp = Zen.isSet( allowRsvp ) ? allowRsvp : "";
  }

  public void setAllowRsvp( boolean allowRsvp ) {
    this.setAllowRsvp( allowRsvp ? "on" : "" );
  }

  public void setAutoReminder( String autoReminder ) {
    this.autoReminder = Zen.isSet( autoReminder ) ? autoReminder : "";
  }

  public void setAutoReminder( boolean autoReminder ) {
    this.setAutoReminder( autoReminder ? "on" : "" );
  }

  public void setCalendars( List<String> calendar ) {
    calendars = calendar;
  }

  protected void setConfluencePage( AbstractPage abstractPage ) {
    confluencePage = abstractPage;
  }

  public void setDetails( String details ) {
    this.details = details;
  }

  public void setEditGroups( List<String> editGroups ) {
    this.editGroups = editGroups;
  }

  public void setEditGroupsString( String editGroupsString ) {
    // Accepts names separated by commas or spaces; saveEditGroups later rejects names that match
    // no group.
    this.setEditGroups( ZenString.splitCommaOrSpaceSeparated( editGroupsString ) );
  }

  public void setFromDate( Date fromDate ) {
    // Pending only: getFromDate still returns the page's creation date until save() stores this
    // value.
    this.fromDate = fromDate;
  }

  public void setLocation( String location ) {
    this.location = location;
  }

  public void setSummary( String summary ) {
    this.summary = summary;
  }

  public void setTimeZone( TimeZone timeZone ) {
    this.timeZone = timeZone;
  }

  public void setTitle( String aTitle ) {
    // Pending only: getTitle keeps returning the page title until save().
    title = aTitle;
  }

  public void setToDate( Date toDate ) {
    this.toDate = toDate;
  }

  public void setViewGroups( List<String> viewGroups ) {
    this.viewGroups = viewGroups;
  }

  public void setViewGroupsString( String viewGroupsString ) {
    this.setViewGroups( ZenString.splitCommaOrSpaceSeparated( viewGroupsString ) );
  }

  public boolean startsOn( Calendar aCalendar ) {
    // Compares date parts only, like endsOn.
    return aCalendar != null &&
           CalendarUtils.dateOnly( this.getFrom() ).equals( CalendarUtils.dateOnly( aCalendar ) );
  }

  public boolean validateTitle( String title, Date fromDate ) {
    // When events are stored as pages, the dated form of the title is the one compared and
    // checked. A title equal to the current one passes before the validity check. Another page in
    // the same space with that title and date fails, while this event's own page does not.
    if ( !Zen.isSet( title ) ) {
      // Reject blank titles.
      return false;
    }
    else if ( CalendarUtils.usePages() && fromDate == null ) {
      // Events stored as pages must have an event date.
      return false;
    }

    if ( CalendarUtils.usePages() ) {
      title = CalendarUtils.eventDatedTitle( title, fromDate );
    }

    if ( title.equals( this.getTitle() ) ) {
      // The same title is considered to be a valid title.
      return true;
    }

    if ( !AbstractPage.isValidPageTitle( title ) ) {
      return false;
    }

    AbstractPage eventPage = CalendarUtils.getEventPage( this.getConfluencePage().getSpaceKey(), title, fromDate );

    if ( eventPage != null && !eventPage.getIdAsString().equals( this.getConfluencePage().getIdAsString() ) ) {
      // Reject another event page with the same title and date.
      return false;
    }

    return true;
  }

  public boolean wasAutomatedReminderSent() {
    // Only the exact marker "yes" counts; absent data reads as not sent.
    return "yes".equals( Zen.getRawData( AUTO_REMINDER_SENT_KEY, this.getConfluencePage() ) );
  }
}
