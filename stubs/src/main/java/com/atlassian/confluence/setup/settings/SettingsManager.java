// Stand-in for Confluence's SettingsManager: the site's base URL.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private String baseUrl = "";

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
