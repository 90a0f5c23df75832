// Stand-in for Confluence's BlogPost: a dated post in a space.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
}
