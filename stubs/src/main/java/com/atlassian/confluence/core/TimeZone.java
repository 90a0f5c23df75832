// Stand-in for Confluence's TimeZone: wraps a java.util.TimeZone.
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeZone {
    private final java.util.TimeZone wrapped;

    private TimeZone(java.util.TimeZone wrapped) {
        this.wrapped = wrapped;
    }

    public static TimeZone getInstance(String id) {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    /** The host's own zone; users here keep no zone of their own, so it is theirs too. */
    public static TimeZone getDefault() {
        return new TimeZone(java.util.TimeZone.getDefault());
    }

    /** Every zone the JVM knows, by ID. */
    public static List<TimeZone> getSortedTimeZones() {
        String[] ids = java.util.TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        List<TimeZone> zones = new ArrayList<TimeZone>();
        for (String id : ids) zones.add(getInstance(id));
        return zones;
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return wrapped;
    }

    public String getID() {
        return wrapped.getID();
    }
}
