/*
 * One topic entry from the push configuration JSON, with each string field empty when its key is
 * absent.
 */
package com.evrerel.android.push;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTopic {
    private String id;
    private String displayName;
    public String key;
    String appTopicName;
    public boolean isOptional;
    private String alias;

    public SubscriptionTopic(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.has("id") ? jsonObject.getString("id") : "";
        this.displayName = jsonObject.has("displayName") ? jsonObject.getString("displayName") : "";
        // The key becomes the suffix of the stored registration records.
        this.key = jsonObject.has("key") ? jsonObject.getString("key") : "";
        this.appTopicName = jsonObject.has("appTopicName") ? jsonObject.getString("appTopicName") : "";
        // An absent isOptional counts as optional, so such a topic is unregistered while optional
        // alerts are off.
        this.isOptional = jsonObject.has("isOptional") ? jsonObject.getBoolean("isOptional") : true;
        this.alias = jsonObject.has("alias") ? jsonObject.getString("alias") : "";


    }
}
