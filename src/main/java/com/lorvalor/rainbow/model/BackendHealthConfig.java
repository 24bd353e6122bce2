/*
 * Holds a backend health-monitor URL and a fallback URL, built from a JSON object by
 * fromJsonObject. A missing "backendHealthMonitorURL" key yields "", a missing "fallbackURL" keeps
 * the caller's currentFallbackURL, and a JSONException while reading either key discards both
 * parsed values in favour of those same defaults.
 */
package com.lorvalor.rainbow.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendHealthConfig {
    public final String backendHealthMonitorURL;
    public final String fallbackURL;

    public BackendHealthConfig(String backendHealthMonitorURL, String fallbackURL) {
        this.backendHealthMonitorURL = backendHealthMonitorURL;
        this.fallbackURL = fallbackURL;
    }

    public static BackendHealthConfig fromJsonObject(JSONObject jsonObj, String currentFallbackURL) {
        String newBackendHealthMonitorURL = "";
        String newFallbackURL = currentFallbackURL;

        try {
            // Extract new values only if present in JSON
            if (jsonObj.has("backendHealthMonitorURL")) {
                newBackendHealthMonitorURL = jsonObj.getString("backendHealthMonitorURL");
            }

            if (jsonObj.has("fallbackURL")) {
                newFallbackURL = jsonObj.getString("fallbackURL");
            }

            return new BackendHealthConfig(newBackendHealthMonitorURL, newFallbackURL);
        } catch (JSONException ex) {
            // Fall back to defaults
            return new BackendHealthConfig("", currentFallbackURL);
        }
    }
}
