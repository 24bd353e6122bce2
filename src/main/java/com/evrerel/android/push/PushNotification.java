/*
 * The constructor reads each field once from the payload. str turns a missing or JSON-null key
 * into null, and segmented images come from an optional array of objects. No field has a setter,
 * so values are fixed after construction, though the image list and its entries stay mutable
 * through the getter.
 */
package com.evrerel.android.push;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A push message of the messaging platform, read from its JSON payload.
 * Absent strings are null, except title and headline ("").
 */
public class PushNotification {

    public enum InteractionType {DEFAULT, BREAKING_NEWS, SEGMENTED}

    public static class SegmentedImage {
        public String imageURL;
        public String name;
    }

    private String messageType;
    private String interactionType;
    private boolean shouldUpdateCarousel;
    private String type;
    private String url;
    private String title;
    private String headline;
    private String message;
    private String pushID;
    private String analyticsID;
    private String timestamp;
    /**
     * Starts empty, so getSegmentedImages returns an empty list, never null, when the payload has
     * no images.
     */
    private List<SegmentedImage> segmentedImages = new ArrayList<>();

    public PushNotification(JSONObject json) {
        messageType = str(json, "messageType");
        interactionType = str(json, "interactionType");
        // A missing flag, or a value that is neither a boolean nor a "true"/"false" string, reads
        // as false.
        shouldUpdateCarousel = json.optBoolean("shouldUpdateCarousel", false);
        type = str(json, "type");
        url = str(json, "url");
        title = json.optString("title", "");
        headline = json.optString("headline", "");
        message = str(json, "message");
        pushID = str(json, "pushID");
        analyticsID = str(json, "analyticsID");
        timestamp = str(json, "timestamp");
        JSONArray images = json.optJSONArray("segmentedImages");
        // The null check in the loop condition covers a missing or non-array segmentedImages
        // value.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject o = images.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than added as empty images.
            if (o == null) continue;
            SegmentedImage image = new SegmentedImage();
            image.imageURL = str(o, "imageURL");
            image.name = str(o, "name");
            segmentedImages.add(image);
        }
    }

    private static String str(JSONObject json, String key) {
        // Non-string values come back in their text form, e.g. a numeric timestamp 12345 becomes
        // "12345".
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getMessageType() { return messageType; }
    public String getInteractionType() { return interactionType; }
    public boolean isShouldUpdateCarousel() { return shouldUpdateCarousel; }
    public String getType() { return type; }
    public String getUrl() { return url; }
    public String getTitle() { return title; }
    public String getHeadline() { return headline; }
    public String getMessage() { return message; }
    public String getPushID() { return pushID; }
    public String getAnalyticsID() { return analyticsID; }
    public String getTimestamp() { return timestamp; }
    public List<SegmentedImage> getSegmentedImages() { return segmentedImages; }

    @Override
    public String toString() {
        // Leaves out message, analyticsID, timestamp, the carousel flag and the images.
        return "PushNotification{messageType=" + messageType + ", interactionType=" + interactionType + ", type=" + type
                + ", url=" + url + ", title=" + title + ", headline=" + headline + ", pushID=" + pushID + "}";
    }
}
