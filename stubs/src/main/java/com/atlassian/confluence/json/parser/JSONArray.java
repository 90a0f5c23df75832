// Stand-in for Confluence's JSONArray: hands on to org.json.
package com.atlassian.confluence.json.parser;

public class JSONArray {
    private final org.json.JSONArray json;

    public JSONArray() {
        json = new org.json.JSONArray();
    }

    public JSONArray(String text) throws JSONException {
        try {
            json = new org.json.JSONArray(text);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public int length() {
        return json.length();
    }

    /** The object is shared with this array, not copied. */
    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONArray put(JSONObject value) {
        json.put(value.json);
        return this;
    }

    public String toString() {
        return json.toString();
    }
}
