// Stand-in for Confluence's DateFormatter: formats dates in one time zone.
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    private final TimeZone timeZone;

    public DateFormatter(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String formatGivenString(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }
}
