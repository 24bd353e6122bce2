// Stand-in for com.google.firebase.FirebaseOptions (firebase-common), with the members the push registrar uses.
package com.google.firebase;

public final class FirebaseOptions {
    public final String applicationId, apiKey, databaseUrl, gaTrackingId, gcmSenderId, storageBucket, projectId, appId;

    public FirebaseOptions(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
                           String gcmSenderId, String storageBucket, String projectId, String appId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.gaTrackingId = gaTrackingId;
        this.gcmSenderId = gcmSenderId;
        this.storageBucket = storageBucket;
        this.projectId = projectId;
        this.appId = appId;
    }

    /**
     * Public fields and a public constructor stand in for the library's builder setters, build()
     * and getters.
     */
    public static final class Builder {
        public String applicationId, apiKey, databaseUrl, gaTrackingId, gcmSenderId, storageBucket, projectId;
    }
}
