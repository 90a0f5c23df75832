// Stand-in for Confluence's AbstractPage: content that lives in a space, with an optional draft.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AbstractPage extends ContentEntityObject {
    private static final String INVALID_TITLE_CHARACTERS = ":@/\\|^#;[]{}<>";

    private Space space;
    private String draftBody;

    /** Not blank, at most 255 characters, none of :@/\|^#;[]{}<>, and no leading $ or "..". */
    public static boolean isValidPageTitle(String title) {
        if (title == null || title.trim().isEmpty() || title.length() > 255) return false;
        if (title.startsWith("$") || title.startsWith("..")) return false;
        for (char c : title.toCharArray()) {
            if (INVALID_TITLE_CHARACTERS.indexOf(c) != -1) return false;
        }
        return true;
    }

    public Space getSpace() { return space; }
    public void setSpace(Space space) { this.space = space; }
    public String getSpaceKey() { return space.getKey(); }

    /** The body of the draft being edited, or null when the page has none. */
    public String getDraftBody() { return draftBody; }
    public void setDraftBody(String draftBody) { this.draftBody = draftBody; }

    public String getUrlPath() {
        try {
            return "/display/" + getSpaceKey() + "/" + URLEncoder.encode(getTitle(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
