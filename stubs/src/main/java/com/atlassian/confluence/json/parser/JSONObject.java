// Stand-in for Confluence's JSONObject: hands on to org.json.
package com.atlassian.confluence.json.parser;

public class JSONObject {
    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String text) throws JSONException {
        try {
            json = new org.json.JSONObject(text);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public Object opt(String key) {
        return json.opt(key);
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) throws JSONException {
        try {
            json.put(key, value);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
        return this;
    }

    public String toString() {
        return json.toString();
    }
}
