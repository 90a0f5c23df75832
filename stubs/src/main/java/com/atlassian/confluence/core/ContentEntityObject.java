// Stand-in for Confluence's ContentEntityObject: a piece of content held in memory, with its
// storage-format body, labels, text properties and view and edit restriction groups.
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything lives in fields here and nothing is saved to a database as in Confluence; labels and
 * properties are the live list and map themselves, so LabelManager and ContentPropertyManager
 * change them directly.
 */
public class ContentEntityObject {
    private long id;
    private String title;
    private String body = "";
    private Date creationDate = new Date();
    private Date lastModificationDate = new Date();
    private String creatorName;
    private boolean trashed;
    private final List<Label> labels = new ArrayList<Label>();
    private final Map<String, String> properties = new HashMap<String, String>();
    private List<String> viewGroups = new ArrayList<String>();
    private List<String> editGroups = new ArrayList<String>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getIdAsString() { return String.valueOf(id); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getBodyAsString() { return body; }
    public void setBodyAsString(String body) { this.body = body; }
    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
    public Date getLastModificationDate() { return lastModificationDate; }
    public void setLastModificationDate(Date date) { this.lastModificationDate = date; }
    public String getCreatorName() { return creatorName; }
    public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
    public boolean isTrashed() { return trashed; }
    public void setTrashed(boolean trashed) { this.trashed = trashed; }
    public List<Label> getLabels() { return labels; }
    public Map<String, String> getProperties() { return properties; }
    public List<String> getViewGroups() { return viewGroups; }
    public void setViewGroups(List<String> groups) { this.viewGroups = new ArrayList<String>(groups); }
    public List<String> getEditGroups() { return editGroups; }
    public void setEditGroups(List<String> groups) { this.editGroups = new ArrayList<String>(groups); }

    public String toString() {
        return title;
    }
}
