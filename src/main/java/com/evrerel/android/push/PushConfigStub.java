/*
 * Holds the push configuration parsed from JSON: service URL, per-store app settings, versions and
 * the list of subscription topics. fromJSONObject fills each field from its key, and
 * DeviceConfig.generateAppParam turns an app name and type into the app query value that PushApi
 * sends.
 */
package com.evrerel.android.push;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushConfigStub {
    String serviceUrl;
    DeviceConfig googleConfig;
    DeviceConfig amazonConfig;

    String pushVersion;
    String mmpVersion;
    public String registrationId;

    public String userData;

    public final String getUserData() {
        return userData;
    }


    public ArrayList<SubscriptionTopic> availableSubscriptionTopics;

    public static PushConfigStub fromJSONObject(JSONObject jsonObject) throws JSONException {
        PushConfigStub stub = new PushConfigStub();
        // Missing string keys become empty strings; missing googleConfig, amazonConfig or topic
        // list stay null, which PushApi treats as no app parameter or no topics.
        stub.serviceUrl = jsonObject.has("serviceUrl") ? jsonObject.getString("serviceUrl") : "";
        stub.pushVersion = jsonObject.has("pushVersion") ? jsonObject.getString("pushVersion") : "";
        stub.mmpVersion = jsonObject.has("mmpVersion") ? jsonObject.getString("mmpVersion") : "";
        if (jsonObject.has("googleConfig")) {
            stub.googleConfig = DeviceConfig.fromJSONObject(jsonObject.getJSONObject("googleConfig"));
        }
        if (jsonObject.has("amazonConfig")) {
            stub.amazonConfig = DeviceConfig.fromJSONObject(jsonObject.getJSONObject("amazonConfig"));
        }
        if (jsonObject.has("availableSubscriptionTopics")) {
            JSONArray jsonArray = jsonObject.getJSONArray("availableSubscriptionTopics");
            ArrayList<SubscriptionTopic> subscriptionTopics = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object array element makes getJSONObject throw, so one bad topic fails the
                // whole parse.
                subscriptionTopics.add(new SubscriptionTopic(jsonArray.getJSONObject(i)));
            }
            stub.availableSubscriptionTopics = subscriptionTopics;
        }
        return stub;
    }

    public static final class DeviceConfig {
        String appName;
        String appType;

        static DeviceConfig fromJSONObject(JSONObject deviceconfigObject) throws JSONException {
            DeviceConfig stub = new DeviceConfig();
            stub.appName = deviceconfigObject.has("appName") ? deviceconfigObject.getString("appName") : "";
            stub.appType = deviceconfigObject.has("appType") ? deviceconfigObject.getString("appType") : "";
            return stub;
        }

        /**
         * Joins the non-empty parts among qflag, appName and appType with underscores. Example:
         * qflag q, empty appName and appType tv give q_tv; all empty gives an empty string. qflag
         * must not be null.
         */
        public final String generateAppParam(String qflag) {
            StringBuilder sb = new StringBuilder();
            sb.append(qflag);
            if (!qflag.isEmpty() && !appName.isEmpty())
                sb.append("_");
            sb.append(appName);
            if ((!qflag.isEmpty() || !appName.isEmpty()) && !appType.isEmpty())
                sb.append("_");
            sb.append(appType);
            return sb.toString();
        }
    }
}
