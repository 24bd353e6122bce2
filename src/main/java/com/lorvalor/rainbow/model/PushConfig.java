/*
 * Builds eight push-notification URL templates from a JSON object. They cover registration and
 * unregistration, for content updates and for breaking news, each for ADM and GCM. Each key found
 * in the JSON replaces its built-in default, and any missing key keeps the default. The defaults
 * carry two %s placeholders, for the deviceToken and userData query values in that order. With no
 * setters, values get filled only through fromJSONObject; an instance from the bare constructor
 * has all fields null.
 */
package com.lorvalor.rainbow.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushConfig {

    private String admContentRegistrationUrl;
    private String gcmContentRegistrationUrl;

    private String admBreakingNewsRegistrationUrl;
    private String gcmBreakingNewsRegistrationUrl;

    private String admBreakingNewsUnregistrationUrl;
    private String gcmBreakingNewsUnregistrationUrl;

    private String admContentUnregistrationUrl;
    private String gcmContentUnregistrationUrl;

    public String getAdmContentRegistrationUrl() {
        return admContentRegistrationUrl;
    }

    public String getGcmContentRegistrationUrl() {
        return gcmContentRegistrationUrl;
    }

    public String getAdmBreakingNewsRegistrationUrl() {
        return admBreakingNewsRegistrationUrl;
    }

    public String getGcmBreakingNewsRegistrationUrl() {
        return gcmBreakingNewsRegistrationUrl;
    }

    public String getAdmBreakingNewsUnregistrationUrl() {
        return admBreakingNewsUnregistrationUrl;
    }

    public String getGcmBreakingNewsUnregistrationUrl() {
        return gcmBreakingNewsUnregistrationUrl;
    }

    public String getAdmContentUnregistrationUrl() {
        return admContentUnregistrationUrl;
    }

    public String getGcmContentUnregistrationUrl() {
        return gcmContentUnregistrationUrl;
    }

    /**
     * json must be non-null. Each key is checked with has(), so a present key always wins over the
     * default, even when its value is empty.
     */
    public static PushConfig fromJSONObject(JSONObject json) throws JSONException {
        PushConfig config = new PushConfig();

        // The ADM and GCM defaults in each pair differ only in the platform path segment.
        config.admContentRegistrationUrl = json.has("admContentRegistrationUrl") ?
                json.getString("admContentRegistrationUrl") : "https://devicereg.publisher.example/pushv2/register/content_update/RAINBOW_ADM_PHONE?deviceToken=%s&userData=%s";
        config.gcmContentRegistrationUrl = json.has("gcmContentRegistrationUrl") ?
                json.getString("gcmContentRegistrationUrl") : "https://devicereg.publisher.example/pushv2/register/content_update/RAINBOW_GCM_PHONE?deviceToken=%s&userData=%s";
        // The unregistration defaults repeat the registration ones with "unregister" in place of
        // "register" in the path.
        config.admContentUnregistrationUrl = json.has("admContentUnregistrationUrl") ?
                json.getString("admContentUnregistrationUrl") : "https://devicereg.publisher.example/pushv2/unregister/content_update/RAINBOW_ADM_PHONE?deviceToken=%s&userData=%s";
        config.gcmContentUnregistrationUrl = json.has("gcmContentUnregistrationUrl") ?
                json.getString("gcmContentUnregistrationUrl") : "https://devicereg.publisher.example/pushv2/unregister/content_update/RAINBOW_GCM_PHONE?deviceToken=%s&userData=%s";

        // The breaking-news group follows the same pattern, with the breaking_news path segment
        // instead of content_update.
        config.admBreakingNewsRegistrationUrl = json.has("admBreakingNewsRegistrationUrl") ?
                json.getString("admBreakingNewsRegistrationUrl") : "https://devicereg.publisher.example/pushv2/register/breaking_news/RAINBOW_ADM_PHONE?deviceToken=%s&userData=%s";
        config.gcmBreakingNewsRegistrationUrl = json.has("gcmBreakingNewsRegistrationUrl") ?
                json.getString("gcmBreakingNewsRegistrationUrl") : "https://devicereg.publisher.example/pushv2/register/breaking_news/RAINBOW_GCM_PHONE?deviceToken=%s&userData=%s";
        config.admBreakingNewsUnregistrationUrl = json.has("admBreakingNewsUnregistrationUrl") ?
                json.getString("admBreakingNewsUnregistrationUrl") : "https://devicereg.publisher.example/pushv2/unregister/breaking_news/RAINBOW_ADM_PHONE?deviceToken=%s&userData=%s";
        config.gcmBreakingNewsUnregistrationUrl = json.has("gcmBreakingNewsUnregistrationUrl") ?
                json.getString("gcmBreakingNewsUnregistrationUrl") : "https://devicereg.publisher.example/pushv2/unregister/breaking_news/RAINBOW_GCM_PHONE?deviceToken=%s&userData=%s";

        return config;
    }
}
