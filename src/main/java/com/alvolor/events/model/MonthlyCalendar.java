package com.alvolor.events.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Convenience monthly calendar model class.
 */
public class MonthlyCalendar {
	
	protected CalendarRange range;
	protected List<CalendarEvent> events;
	
	/**
	 * Create a new Calendar object in the given space with provided labels
	 * that filters-out invalid/uninterested events.<br/>
	 * See CalendarUtils.getEventPages() for validation rules.
	 * 
	 * @param aSpace Space to get events for
	 * @param start A date within the month
	 * @param labels "AND" list of labels to match
	 */
	public MonthlyCalendar(Space aSpace, Calendar start, List<String> labels) {
		// The other methods rely on this range starting on the month's first day and ending on its
		// last.
		this.range = CalendarUtils.getMonthRange(start);
		this.setEventPages(
    		CalendarUtils.getEventPages(
    			aSpace,
    			this.range,
    			Calendar.MONTH, 1,
    			labels));
	}

	/**
	 * Days within a week in same month - only unique days, may not be a contiguous week
	 * 
	 * @param date
	 *            Date representing day of month to check week against
	 * @return A count of the number of days just in the same month
	 */
	public int daysInWeekSameMonth(int date) {
		// Dates below 1 are raised to 1. Dates past month end are not clipped and can roll into
		// the next month.
		date = Math.max(1, date); // clip
		return CalendarUtils.daysInWeekSameMonth(getCalendar(date));
	}

	/**
	 * Does the week for the provided date have only one day in this month and no events?
	 * 
	 * @param date
	 *            Date representing day of month to check week against
	 * @return True if the week has a single day in this month and no events
	 */
	public boolean emptyWeekendOnly(int date) {
		// True when the week has one day in this month and no event touching that week.
		return this.daysInWeekSameMonth(date) == 1 && !hasEventsForWeek(date);
	}
	
	/**
	 * Return a calendar for the given date of the range in this range's month/year
	 */	
	public Calendar getCalendar(int date) {
		Calendar calendar = (Calendar)this.getRange().getStart().clone();
		// Only the day changes; time of day and zone come from the range start.
		calendar.set(Calendar.DATE, date);
		return calendar;
	}
	
	/**
	 * Return number of days in calendar range month
	 */
	public int getDaysInMonth() {
		// Depends on the range end being the month's last day. Example: an end of 30 April gives
		// 30.
		return getRange().getEnd().get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Get list of CalendarEvents managed by this object.
	 */
	public List<CalendarEvent> getEvents() {
		return events;
	}
	
	/**
	 * Get list of CalendarEvents for the given date
	 * 
	 * @param date Calendar date (13 for 'th' in 'July 13th')
	 */
	public List<CalendarEvent> getEventsForDay(int date) {
		Calendar day = (Calendar)this.getRange().getStart().clone();
		day.set(Calendar.DATE, date);
		List<CalendarEvent> results = new ArrayList<CalendarEvent>();
		// Linear scan over all events of the month on each call.
		for (CalendarEvent event : this.getEvents()) {
			if (event.isOn(day)) {
				results.add(event);
			}
		}
		return results;
	}
	
	/**
	 * Return list of events for a given day in start date order
	 * @param date Calendar date (13 for 'th' in 'July 13th')
	 * @return An in-order list of CalendarEvents
	 */
	public List<CalendarEvent> getEventsForDayMultiDayFirst(int date) {
		List<CalendarEvent> events = getEventsForDay(date);
		// Sorted earliest start first, so events begun on earlier days come before ones starting
		// on this day. The sort is stable, so equal start times keep their scan order.
		Collections.sort(events, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				CalendarEvent ev0 = (CalendarEvent)arg0;
				CalendarEvent ev1 = (CalendarEvent)arg1;
				return Long.compare(ev0.getFromDate().getTime(), ev1.getFromDate().getTime());
			}
		});
		return events;
	}
	
	/**
	 * @returns Calendar range defining month/year
	 */
	public CalendarRange getRange() {
		return range;
	}
	
	/**
	 * Return offset to starting Sunday (ie, # of blank days)
	 */
	public int getStartingDayOfWeekOffset() {
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. A month starting on Wednesday (4) gets 3
		// blank cells.
		return this.getRange().getStart().get(Calendar.DAY_OF_WEEK) -1;
	}
	
	/**
	 * How many weeks does current calendar range contain, adjusting if 
	 * date range 'starts' on a Sunday (if it does then less weeks are 
	 * required to display the month's dates)
	 */
	public int getWeeksToDisplay() {
		// Example: offset 3 plus 31 days is 34 cells, which is 4 full weeks plus a remainder, so 5
		// weeks. Offset 0 with 28 days gives exactly 4.
		int days = this.getStartingDayOfWeekOffset() + this.getDaysInMonth();
		int qty = days / 7;
		return days % 7 == 0 ? qty : qty + 1;
	}

	/**
	 * Has events for week
	 * 
	 * @param date
	 *            Date representing day of month to check week against
	 * @return True if calendar contains events that match the week containing the provided date
	 */
	public boolean hasEventsForWeek(int date) {
		date = Math.max(1, date); // clip
		Calendar calendar = getCalendar(date);
		CalendarRange week = CalendarUtils.getWeekRange(calendar);
		// Trims the week to this month so days in neighbouring months are not checked for events.
		trimToMatch(week);
		for (CalendarEvent event : this.getEvents()) {
			if (event.isOn(week)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Constrain provided range to start and end dates defined by this object's range.<br/>
	 * Eg, if this range spans day 1 to day 31 and the provided range starts on day 29
	 *     and ends after this range, the provided range becomes day 29 to day 31.
	 */
	public void trimToMatch(CalendarRange calendarRange) {
		// Only an end lying outside this range is replaced. The setters clone, so this range's own
		// calendars are not shared.
		if (!this.getRange().contains(calendarRange.getStart())) {
			calendarRange.setStart(this.getRange().getStart());
		}
		if (!this.getRange().contains(calendarRange.getEnd())) {
			calendarRange.setEnd(this.getRange().getEnd());
		}
	}

	/**
	 * Convert calendar pages to events
	 * 
	 * @param pages
	 */
	public void setEventPages(List<AbstractPage> pages) {
		// Replaces any earlier events with one CalendarEvent per page, in page order.
		this.events = new ArrayList<CalendarEvent>();
		for (AbstractPage page : pages) {
			this.events.add(new CalendarEvent(page));
		}
	}
}
