/*
 * Carries the outcome of a Facebook login: token, application id, expiry and a state code.
 * Implementing Serializable lets it travel in an Intent or Bundle extra.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

import java.io.Serializable;

public class FacebookLoginResult implements Serializable {

    private String accessToken;
    private String applicationId;
    /**
     * A primitive long, so an unset expiry reads as 0 rather than null.
     */
    private long expiry;
    private String stateCode;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }
}
