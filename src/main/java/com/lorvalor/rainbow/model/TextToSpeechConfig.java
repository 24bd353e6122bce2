/*
 * Reads two text-to-speech flags from an optional JSON object.
 */
package com.lorvalor.rainbow.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TextToSpeechConfig {

    private boolean active;
    private boolean enabled;

    public boolean getActive() {
        return active;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * A null object or a missing key yields the defaults, active false and enabled true. A present
     * key whose value is neither a boolean nor a boolean string throws JSONException.
     */
    public static TextToSpeechConfig fromJSONObject(final JSONObject jsonObject)
            throws JSONException {
        TextToSpeechConfig config = new TextToSpeechConfig();
        config.active = jsonObject != null && jsonObject.has("active") ? jsonObject.getBoolean("active") : false;
        config.enabled = jsonObject != null && jsonObject.has("enabled") ? jsonObject.getBoolean("enabled") : true;
        return config;
    }

}
