/*
 * Builds the user preference settings from a JSON object. A missing key gives a default: inactive,
 * a popularity limit of 1 and a popular sections limit of 5. When "sections" is present it is
 * parsed by Config.parseSections; otherwise sections stay null.
 */
package com.lorvalor.rainbow.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data class which mirrors the JSON config used for support of the user preferences
 * feature.
 *
 */
public class UserPreferenceConfig {
    private boolean active;
    private int popularityLimit;
    private int popularSectionsLimit;
    private Map<String, SectionConfig> sections;

    public static UserPreferenceConfig fromJSONObject(JSONObject json) throws JSONException {
        UserPreferenceConfig config = new UserPreferenceConfig();
        // A missing key gives false, but a present value that is not a boolean makes getBoolean
        // throw JSONException out of this method.
        config.active = json.has("active") && json.getBoolean("active");
        config.popularityLimit = json.has("popularityLimit") ? json.getInt("popularityLimit") : 1;
        config.popularSectionsLimit = json.has("popularSectionsLimit") ? json.getInt("popularSectionsLimit") : 5;
        config.sections = json.has("sections") ?
                Config.parseSections(json.getJSONArray("sections")) : null;
        return config;
    }

    public int getPopularSectionsLimit() {
        return popularSectionsLimit;
    }

    public int getPopularityLimit() {
        return popularityLimit;
    }

    /**
     * Null when the JSON had no "sections" key, so callers must check before iterating.
     */
    public Map<String, SectionConfig> getSections() {
        return sections;
    }

    public boolean isActive() {
        return active;
    }
}
