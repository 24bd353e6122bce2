// Stand-in for the Facebook SDK: the access token of a login.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final String applicationId;
    private final Date expires;

    public AccessToken(String token, String applicationId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.expires = expires;
    }

    public String getToken() { return token; }
    public String getApplicationId() { return applicationId; }
    public Date getExpires() { return expires; }
}
