// Stand-in for Confluence's Label: a name, lower-cased as Confluence does.
package com.atlassian.confluence.labels;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object other) {
        return other instanceof Label && name.equals(((Label) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
