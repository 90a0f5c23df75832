package com.alvolor.events.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.alvolor.core.Zen;
import com.alvolor.util.ZenDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Convenience calendar range class.
 */
public class CalendarRange {
	
	/**
	 * Both ends count as inside for contains(). The setters store clones, so later changes to a
	 * caller's Calendar do not move the range.
	 */
	protected Calendar start;
	protected Calendar end;
	
	/**
	 * Create a new CalendarRange object with start and end date.<br/>
	 * Caller responsible for preparing dates.<br/>
	 * 
	 * @param start Start calendar
	 * @param end End calendar
	 */
	public CalendarRange(Calendar start, Calendar end) {
		// swap if out of order
		if (start.after(end)) {
			// Only this constructor reorders. With a negative count or duration, the other
			// constructors leave end before start.
			setStart(end);
			setEnd(start);
		} else {
			setStart(start);
			setEnd(end);
		}
	}
	
	/**
	 * Create a new CalendarRange object from a start date and a number of calendar units.
	 * 
	 * @param start
	 * @param unit one of Calendar - ie, Calendar.MONTH/Calendar.DAY_OF_MONTH/Calendar.WEEK_OF_YEAR/etc
	 * @param count positive or negative integer for calendar offset
	 */
	public CalendarRange(Calendar start, int unit, int count) {
		this.setStart(start);
		
		// Cloned before add() so the caller's start is not changed. Example: start 10 Jan, unit
		// MONTH, count 1 gives end 10 Feb.
		Calendar end = (Calendar)start.clone();
		end.add(unit, count);
		this.setEnd(end);
	}
	
	/**
	 * Create a new CalendarRange based on provided unit or week/month and offset number of units
	 * and duration, relative to the system TimeZone.<br/>
	 * Semantics vary based on 'unit':
	 * <ul>
	 *     <li>'week': start is the first day of the current week moved by 'offset' weeks;
	 *         end is the start moved by 'duration' weeks.</li>
	 *     <li>'month': start is the first day of the current month moved by 'offset' months;
	 *         end is the start moved by 'duration' months.</li>
	 *     <li>any other value: start is today moved by 'offset' days;
	 *         end is the start moved by 'duration' days.</li>
	 * </ul>
	 * 
	 * @param unit One of "day", "week" or "month"
	 * @param offset Positive or negative week or month offset from current week/month (see details)
	 * @param duration Positive or negative integer indicating the duration
	 */
	public CalendarRange(String unit, int offset, int duration) {
		this(unit, offset, duration, Zen.getSystemTimeZone());
	}
	
	/**
	 * Create a new CalendarRange based on provided unit or week/month and offset number of units
	 * and duration; all relative to the provided timezone.
	 * @see CalendarRange#CalendarRange(String, int, int)
	 * 
	 * @param unit One of "day", "week" or "month"
	 * @param offset Positive or negative week or month offset from current week/month (see details)
	 * @param duration Positive or negative integer indicating the duration
 * @param timeZone the timezone to use for calculation time-related attributes
	 */	
	public CalendarRange(String unit, int offset, int duration, TimeZone timeZone) {
		// Any unit other than "week" or "month" falls back to days from today. The match is
		// case-sensitive, so "Week" counts as days.
		int calOffset = Calendar.DAY_OF_MONTH;
		Calendar start = CalendarUtils.today(timeZone);
		// get this week's offset start date
		if (unit.equals("week")) {
			calOffset = Calendar.WEEK_OF_YEAR;
			start = CalendarUtils.getFirstDayOfThisWeek(timeZone);
		}
		else if (unit.equals("month")) {
			calOffset = Calendar.MONTH;
			start = CalendarUtils.getFirstDayOfThisMonth(timeZone);
		}
		// apply offset for start date
		start.add(calOffset, offset);
		this.setStart(start);
		// End is measured from the start after the offset is applied. Example: unit "month",
		// offset -1, duration 2 in March gives 1 Feb to 1 Apr.
		Calendar end = (Calendar)start.clone();
		end.add(calOffset, duration);
		this.setEnd(end);
	}
	
	/**
	 * Return true if the provided calendar falls within the start/end range.
	 * 
	 * @param aCalendar The calendar to test for inclusion
	 */
	public boolean contains(Calendar aCalendar) {
		// Inclusive at both ends, so a calendar equal to start or end is inside. before()/after()
		// compare instants, so the calendars' time zones do not affect the result.
		return !(aCalendar.before(this.getStart()) || aCalendar.after(this.getEnd()));
	}
	
	/**
	 * Return true if the provided Date falls within the start/end range.
	 * 
	 * @param aDate The Date to test for inclusion
	 */
	public boolean contains(Date aDate) {
		return contains(ZenDate.toCalendar(aDate));
	}
	
	/**
	 * Does this range contain the provided content object?
	 * 
	 * @param entity Test entity
	 * @return True if found
	 */
	public boolean contains(ContentEntityObject entity) {
		// Uses only the creation date; later edits do not matter.
		return contains(entity.getCreationDate());
	}
	
	/**
	 * Convert temporal aspects of this range to a new timezone
	 * @param timeZone The TimeZone to use.
	 */	
	public void convert(TimeZone timeZone) {
		// convert copies to new tz
		this.start = CalendarUtils.convert(this.getStart(), timeZone);
		this.end = CalendarUtils.convert(this.getEnd(), timeZone);
	}
	
	/**
	 * Convert temporal aspects of this range to system TimeZone
	 */	
	public void convertToSystemTimezone() {
		this.convert(Zen.getSystemTimeZone());
	}
	
	/**
	 * Convert temporal aspects of this range to user TimeZone
	 */	
	public void convertToUserTimezone() {
		this.convert(Zen.getUserTimeZone());
	}
	
	/**
	 * Return new list with all ContentEntityObjects filtered out that are not contained by
	 * this range.
	 */
	public List filter(List<ContentEntityObject> entities) {
		// Keeps input order and leaves the input list unchanged.
		List results = new ArrayList();
		for (ContentEntityObject entity : entities) {
			if (this.contains(entity)) {
				results.add(entity);
			}
		}
		return results;
	}
	
	/**
	 * Return calendar set to the day after the end date.
	 */
	public Calendar getDayAfter() {
		// Works on a clone so the stored end is not moved.
		Calendar calendar = (Calendar)this.getEnd().clone();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}
	
	/**
	 * Return calendar set to the day before the start date.
	 */
	public Calendar getDayBefore() {
		Calendar calendar = (Calendar)this.getStart().clone();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar;
	}

	/**
	 * Return end date.
	 * 
	 * @return end date
	 */
	public Calendar getEnd() {
		return end;
	}
	
	/**
	 * Return normalized end Calendar.
	 */
	public Calendar getEndDate() {
		return CalendarUtils.dateOnly(getEnd());
	}
	
	/**
	 * Return Java Date representation of end date.
	 */
	public Date getEndTime() {
		return this.getEnd().getTime();
	}

	/**
	 * Return start date.
	 * 
	 * @return start date
	 */
	public Calendar getStart() {
		return start;
	}
	
	/**
	 * Return normalized start Calendar
	 */
	public Calendar getStartDate() {
		return CalendarUtils.dateOnly(getStart());
	}
	
	/**
	 * Return Java Date representation of start date.
	 */
	public Date getStartTime() {
		return this.getStart().getTime();
	}
	
	/**
	 * Test if this range overlaps with provided range.
	 * 
	 * @param calendarRange
	 * @return True if some overlap in dates is found
	 */
	public boolean overlaps(CalendarRange calendarRange) {
		// Checking each range's ends against the other covers partial overlap and one range wholly
		// inside the other. Ranges that only touch at an end count as overlapping.
		return (this.contains(calendarRange.getStart()) 
				   || this.contains(calendarRange.getEnd())
				   || calendarRange.contains(this.getStart())
				   || calendarRange.contains(this.getEnd()));
	}

	/**
	 * Set end date - date is cloned.
	 * 
	 * @param end the date to set
	 */
	public void setEnd(Calendar end) {
		this.end = (Calendar)end.clone();
	}
	
	/**
	 * Set start date - date is cloned.
	 * 
	 * @param start the date to set
	 */
	public void setStart(Calendar start) {
		this.start = (Calendar)start.clone();
	}
	
	/**
	 * Return simple String rep of range.
	 */
	public String toString() {
		return CalendarUtils.formatDateTimeRange(this, Zen.getSystemTimeZone());
	}
}
