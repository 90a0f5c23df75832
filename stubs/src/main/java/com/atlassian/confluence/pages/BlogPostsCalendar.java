// Stand-in for Confluence's BlogPostsCalendar: posts shown around one date of a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.DateFormatter;

import java.util.Date;
import java.util.List;

public class BlogPostsCalendar {
    private final Date date;
    private final List posts;
    private final String spaceKey;
    private final DateFormatter dateFormatter;

    public BlogPostsCalendar(Date date, List posts, String spaceKey, DateFormatter dateFormatter) {
        this.date = date;
        this.posts = posts;
        this.spaceKey = spaceKey;
        this.dateFormatter = dateFormatter;
    }
}
