/*
 * Turns a push payload's JSON text into a Serializable value object read through getters. parse
 * rejects null or empty text, then reads the top-level object field by field, filling defaults for
 * missing keys. If that yields an empty type, it looks for a "data" field holding JSON text and
 * parses that instead. Both passes share one static Gson parser. Non-object JSON produces a
 * message whose strings are null and numbers zero.
 */
package com.lorvalor.rainbow.push;

import android.text.TextUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushMessage implements Serializable {

    /**
     * Shared by generatePushMessage and parseDataElement, so a wrapped payload is parsed twice
     * with the same instance.
     */
    private static final JsonParser jsonParser = new JsonParser();

    private String type;

    private String url;

    private long sequence;

    /**
     * The annotations matter only to Gson's reflective mapping; generatePushMessage reads
     * "expirationTime" and "actionTime" by name itself.
     */
    @SerializedName("expirationTime")
    private long expires;

    private String action;

    @SerializedName("actionTime")
    private long publishedTimestamp;

    private String message;

    private String title;

    private boolean shouldUpdateCarousel;

    private String pushId;

    private String pushSentTimestamp;

    private String analyticsId;

    public static PushMessage parse(String extras) {
        if (TextUtils.isEmpty(extras)) {
            // A null result is what PushNotificationHandler treats as a missing message type.
            return null;
        } else {
            final PushMessage pushMessage = generatePushMessage(extras);
            // An empty type means the outer object had no "type" (or an empty one), so it is taken
            // as an envelope. Example: {"data":"{\"type\":\"news-alert\"}"} gives outer type ""
            // and is reparsed to type news-alert.
            if (pushMessage != null && pushMessage.type != null && pushMessage.type.equals("")) {
                return parseDataElement(extras, pushMessage);
            } else {
                return pushMessage;
            }
        }
    }

    private static PushMessage generatePushMessage(String extras) {
        JsonObject jObj = null;
        // Malformed JSON makes Gson throw a parse exception here, and nothing in this class
        // catches it.
        final JsonElement jElement = jsonParser.parse(extras);
        final PushMessage pushMessage = new PushMessage();
        // For an array or primitive, no field is set, so type stays null and parse returns the
        // object unchanged.
        if (jElement.isJsonObject()) {
            jObj = jElement.getAsJsonObject();
            // getAsJsonPrimitive throws ClassCastException when a key holds an object, array or
            // JSON null; only an absent key takes the default.
            pushMessage.type = ((jObj != null && jObj.getAsJsonPrimitive("type") != null) ? jObj.getAsJsonPrimitive("type").getAsString() : "");
            pushMessage.url = (((jObj != null && jObj.getAsJsonPrimitive("url") != null) ? jObj.getAsJsonPrimitive("url").getAsString() : null));
            // Numbers pass through getAsString and Long.parseLong, so 42 and "42" both parse,
            // while "4.5" throws NumberFormatException; a missing sequence becomes 0.
            pushMessage.sequence = Long.parseLong((jObj != null && jObj.getAsJsonPrimitive("sequence") != null) ? jObj.getAsJsonPrimitive("sequence").getAsString() : "0");
            // A missing expiry defaults to the current wall-clock time in milliseconds, not to 0.
            pushMessage.expires = Long.parseLong((jObj != null && jObj.getAsJsonPrimitive("expirationTime") != null) ? jObj.getAsJsonPrimitive("expirationTime").getAsString() : String.valueOf(System.currentTimeMillis()));
            pushMessage.action = ((jObj != null && jObj.getAsJsonPrimitive("action") != null) ? jObj.getAsJsonPrimitive("action").getAsString() : null);
            pushMessage.publishedTimestamp = Long.parseLong((jObj != null && jObj.getAsJsonPrimitive("actionTime") != null) ? jObj.getAsJsonPrimitive("actionTime").getAsString() : "0");
            pushMessage.message = ((jObj != null && jObj.getAsJsonPrimitive("message") != null) ? jObj.getAsJsonPrimitive("message").getAsString() : null);
            pushMessage.title = ((jObj != null && jObj.getAsJsonPrimitive("title") != null) ? jObj.getAsJsonPrimitive("title").getAsString() : null);
            // A string value counts as true only for "true" in any case; every other string gives
            // false.
            pushMessage.shouldUpdateCarousel = ((jObj != null && jObj.getAsJsonPrimitive("shouldUpdateCarousel") != null) ? jObj.getAsJsonPrimitive("shouldUpdateCarousel").getAsBoolean() : false);
            // The key read is "pushID"; when absent the id becomes "topic_0".
            pushMessage.pushId = ((jObj != null && jObj.getAsJsonPrimitive("pushID") != null) ? jObj.getAsJsonPrimitive("pushID").getAsString() : "topic_0");
            pushMessage.pushSentTimestamp = ((jObj != null && jObj.getAsJsonPrimitive("datetime") != null) ? jObj.getAsJsonPrimitive("datetime").getAsString() : "");
            pushMessage.analyticsId = ((jObj != null && jObj.getAsJsonPrimitive("analyticsTopic") != null) ? jObj.getAsJsonPrimitive("analyticsTopic").getAsString() : "");
        }
        return pushMessage;
    }

    private static PushMessage parseDataElement(String extras, PushMessage pushMessage) {
        JsonObject jObj = null;
        final JsonElement jElement = jsonParser.parse(extras);
        if (jElement.isJsonObject()) {
            jObj = jElement.getAsJsonObject();
            // "data" must be a JSON string whose text is itself JSON; an absent or empty value
            // leaves the outer message as it was.
            String data = ((jObj != null && jObj.getAsJsonPrimitive("data") != null) ? jObj.getAsJsonPrimitive("data").getAsString() : "");
            if (data != null && !data.equals("")) {
                // The nested result replaces the outer message entirely, and it is not unwrapped
                // again even if its own type is empty.
                pushMessage = generatePushMessage(data);
                return pushMessage;
            }
        }
        return pushMessage;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public long getSequence() {
        return sequence;
    }

    public long getPublishedTimestamp() {
        return publishedTimestamp;
    }

    public long getExpires() {
        return expires;
    }

    public String getTitle() {
        return title;
    }

    public boolean getCarouselUpdateAction() {
        return shouldUpdateCarousel;
    }


    public String getPushId() {
        return pushId;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getPushSentTimestamp() {
        return pushSentTimestamp;
    }
}
