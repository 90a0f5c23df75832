/*
 * Orders pages alphabetically by the event title that CalendarUtils derives from each page title,
 * comparing with the default-locale Collator; the private constructor leaves INSTANCE as the one
 * shared comparator.
 */
package com.alvolor.events.model;

import com.atlassian.confluence.pages.AbstractPage;

import java.text.Collator;
import java.util.Comparator;

public class EventTitleAlphabeticalComparator implements Comparator {
	
	public final static EventTitleAlphabeticalComparator INSTANCE =
		new EventTitleAlphabeticalComparator();
	
	private EventTitleAlphabeticalComparator() {
	};
	
	private Collator collator = Collator.getInstance();
	
	public int compare(Object o1, Object o2) {
		// Both arguments are cast to AbstractPage, so any other type throws ClassCastException.
		String f1 = CalendarUtils.eventTitleFromTitle(((AbstractPage)o1).getTitle());
		String f2 = CalendarUtils.eventTitleFromTitle(((AbstractPage)o2).getTitle());
		// A null derived title is compared as an empty string, so such pages never cause a
		// NullPointerException.
		return collator.compare(f1==null?"":f1, f2==null?"":f2);
	}
	
	public static EventTitleAlphabeticalComparator getInstance(){
		return INSTANCE;
	}
	
}
