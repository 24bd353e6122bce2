/*
 * Reads one bundle's id, image width and height, and three bundle URLs from a JSON object into
 * final fields exposed by getters. Every key is required: a missing one makes getString or getInt
 * throw JSONException out of either constructor. The one-argument constructor copies the URLs as
 * given, while the two-argument one rewrites their "/rainbow_test" segment for an app version and,
 * for "preview", also their host.
 */
package com.lorvalor.rainbow.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleConfig {
    private final int imgHeight;
    private final String id;
    private final int imgWidth;
    private final String superJsonUrl;
    private final String previewSuperJsonUrl;
    private final String superJson3g;

    public BundleConfig(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.imgHeight = jsonObject.getInt("imgHeight");
        this.imgWidth = jsonObject.getInt("imgWidth");
        this.superJsonUrl = jsonObject.getString("superJsonUrl");
        this.previewSuperJsonUrl = jsonObject.getString("previewSuperJsonUrl");
        this.superJson3g = jsonObject.getString("superJson3g");
    }

    /**
     * Rewrites the bundle URLs for the given app version; the "preview" version also switches to the preview host.
     */
    public BundleConfig(JSONObject jsonObject, String appVersion) throws JSONException {
        this.id = jsonObject.getString("id");
        this.imgHeight = jsonObject.getInt("imgHeight");
        this.imgWidth = jsonObject.getInt("imgWidth");
        // A null appVersion leaves all three URLs exactly as in the JSON, matching the
        // one-argument constructor.
        if (appVersion != null) {
            // For appVersion "5" this is "/rainbow_5", so ".../rainbow_test/index.json" becomes
            // ".../rainbow_5/index.json"; String.replace changes every occurrence, and a URL
            // without the segment is left unchanged.
            String appToReplace = "/rainbow_" + appVersion;
            if (appVersion.equalsIgnoreCase("preview")) {
                String superJsonUrl = jsonObject.getString("superJsonUrl");
                superJsonUrl = superJsonUrl.replace("https://data-a.example", "http://preview-lb.example/preview");
                superJsonUrl = superJsonUrl.replace("/rainbow_test", appToReplace);
                this.superJsonUrl = superJsonUrl;

                String previewSuperJsonUrl = jsonObject.getString("previewSuperJsonUrl");
                previewSuperJsonUrl = previewSuperJsonUrl.replace("https://data-a.example", "http://preview-lb.example/preview");
                previewSuperJsonUrl = previewSuperJsonUrl.replace("/rainbow_test", appToReplace);
                this.previewSuperJsonUrl = previewSuperJsonUrl;

                String superJson3g = jsonObject.getString("superJson3g");
                superJson3g = superJson3g.replace("https://data-a.example", "http://preview-lb.example/preview");
                superJson3g = superJson3g.replace("/rainbow_test", appToReplace);
                this.superJson3g = superJson3g;
            } else {
                // Any other version keeps the original host and only rewrites the path segment.
                String superJsonUrl = jsonObject.getString("superJsonUrl");
                superJsonUrl = superJsonUrl.replace("/rainbow_test", appToReplace);
                this.superJsonUrl = superJsonUrl;

                String previewSuperJsonUrl = jsonObject.getString("previewSuperJsonUrl");
                previewSuperJsonUrl = previewSuperJsonUrl.replace("/rainbow_test", appToReplace);
                this.previewSuperJsonUrl = previewSuperJsonUrl;

                String superJson3g = jsonObject.getString("superJson3g");
                superJson3g = superJson3g.replace("/rainbow_test", appToReplace);
                this.superJson3g = superJson3g;
            }


        } else {
            this.superJsonUrl = jsonObject.getString("superJsonUrl");
            this.previewSuperJsonUrl = jsonObject.getString("previewSuperJsonUrl");
            this.superJson3g = jsonObject.getString("superJson3g");
        }

    }

    public int getImgHeight() {
        return imgHeight;
    }

    public String getId() {
        return id;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public String getSuperJsonUrl() {
        return superJsonUrl;
    }

    public String getPreviewSuperJsonUrl() {
        return previewSuperJsonUrl;
    }

    public String getSuperJson3g() {
        return superJson3g;
    }
}
