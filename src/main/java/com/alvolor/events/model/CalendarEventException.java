package com.alvolor.events.model;

/**
 * Exception raised for calendar event problems.
 */
public class CalendarEventException extends Exception {
	
	public CalendarEventException() {
	}
	
	/**
	 * Carries a message describing the calendar event problem.
	 */
	public CalendarEventException(String message) {
		super(message);
	}

}
