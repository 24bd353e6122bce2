package com.lorvalor.rainbow.util.tracking;

import android.text.TextUtils;

/**
 * Defines props for logging analytics.
 * <p/>
 * A prop with an explicit key uses that key; otherwise its key is "prop"
 * followed by the prop's number.
 */
public enum Props {
    /**
     * Keyed prop: getKey returns this string as it is.
     */
    PAGE_VIEW_SAMPLE_SEGMENT("a.SampleSegment"),
    /**
     * Numbered props give keys like "prop2"; two props sharing a number would get the same key.
     */
    CONTENT_SUBSECTION(2),
    CONTENT_TYPE(3),
    CONTENT_SOURCE(4),
    CONTENT_AUTHOR(5),
    SEARCH_KEYWORDS(6),
    APP_AVAILABLE_DATE(7),
    BUILD_TYPE(8),
    APP_LAUNCH_NUMBER(9),
    APP_VERSION_NUMBER(10),
    CONNECTION_TYPE(11),
    PAGE_FORMAT(14),
    ANDROID_VERSION(16),
    ORIENTATION(19),
    BLOG_NAME(25),
    NIGHT_MODE(27),
    LOGIN_TYPE(33),
    PUSH_KICKER(35),
    USER_AGENT(36),
    USER_NEWSPAPER_SUBSCRIPTION_STATUS(38),
    UUID(39),
    USER_SUBSCRIBER_STATUS(40),
    USER_LOGIN_ID(41),
    USER_DETAILED_TYPE(42),
    REGISTRATION_BIRTH_YEAR(44),
    REGISTRATION_ZIP_CODE(45),
    REGISTRATION_COUNTRY(46),
    DEEPLINK_PATH_TO_VIEW(53),
    CONTENT_INTERFACE(55),
    ANALYTICS_ID(57),
    PUSH_TIMESTAMP(58),
    PARTNER_PROG_ID(60),
    SUBSCRIBER_TYPE(65),
    EDITION(71),

    // Misc. props
    PATH_TO_VIEW(29),
    CONTENT_URL(12),
    USER_LOGGED_INFO(62);

    // Use with a key when a prop has to passed as a key
    private String key;

    // For a prop without key, used to build the "prop#" key
    private int number;

    Props(String key) {
        this.key = key;
    }

    Props( int number ) {
        this.number = number;
    }

    public String getKey() {
        // An unset key is null, and null or empty falls back to "prop" + number; the keyed
        // constructor leaves number at 0, so an empty key gives "prop0".
        return !TextUtils.isEmpty(key) ? key : "prop" + number;
    }
}
