/*
 * Turns a JSON element, possibly wrapped in arrays, into a ComicStrip, choosing the image format
 * whose width best fits the width given by the Point at construction. Formats are tried in
 * ComicsService.BUNDLE_CONFIG order. Missing id or url, a parse failure or a type mismatch all
 * yield null rather than an exception, with failures logged.
 */
package com.lorvalor.android.comics.model;

import android.graphics.Point;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorvalor.android.comics.ComicsService;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses comic strip JSON data into {@link ComicStrip} object.
 */
public class ComicsDeserializer implements JsonDeserializer {
    private static final String TAG = ComicsDeserializer.class.getName();
    /**
     * Only x is read, as the preferred image width.
     */
    private final Point point;

    public ComicsDeserializer(final Point point) {
        this.point = point;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseStrip(json, typeOfT, context);
    }

    private ComicStrip parseStrip(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonElement element = json;
        // unwrap array around single item
        while (element instanceof JsonArray) {
            if (((JsonArray) element).size() > 0) {
                element = ((JsonArray) element).get(0);
            } else {
                element = null;
            }
        }        // parse element

        ComicStrip strip = null;
        try {
            if (element != null) {
                JsonObject jsonObject = element.getAsJsonObject();
                strip = new ComicStrip();
                strip.author = jsonObject.has("author") ? jsonObject.get("author").getAsString() : null;
                strip.Id = jsonObject.has("_id") ? jsonObject.get("_id").getAsString() : null;
                // A strip without an id is dropped before any further fields are read.
                if (strip.Id == null) {
                    return null;
                }
                // Missing name becomes an empty string, while missing author and provider stay
                // null.
                strip.name = jsonObject.has("name") ? jsonObject.get("name").getAsString() : "";
                strip.provider = jsonObject.has("provider") ? jsonObject.get("provider").getAsString() : null;
                strip.published = jsonObject.has("published") ? formatDate(jsonObject.get("published").getAsString())
                        : null;
                if (jsonObject.has("formats")) {
                    JsonObject formats = jsonObject.get("formats").getAsJsonObject();
                    int preferredWidth = point.x;
                    JsonObject format = null;
                    JsonObject prevFormat = null;
                    boolean found = false;
                    // The first format with width at least point.x wins. With point.x 720 and
                    // widths 480 then 1080, the 480 format is remembered and the 1080 one is
                    // chosen; with only 480, the loop ends without a match.
                    for (String f : ComicsService.BUNDLE_CONFIG) {
                        if (formats.has(f)) {
                            format = formats.getAsJsonObject(f);
                            if (format.has("width")) {
                                int width = format.get("width").getAsInt();
                                if (width >= preferredWidth) {
                                    found = true;
                                    break; // as desired
                                }
                                prevFormat = format;
                            }
                        }
                    }
                    // without a wide enough format, the last one seen is used if any format had a width
                    if (found || prevFormat != null) {
                        // Without a match, format holds the last config key present in formats,
                        // which may lack a width and then gives 0.
                        strip.width = format.has("width") ? format.get("width").getAsInt() : 0;
                        strip.height = format.has("height") ? format.get("height").getAsInt() : 0;
                        strip.url = format.has("url") ? format.get("url").getAsString() : null;
                    }
                }
            }
            // A strip with no usable format has no url and is discarded.
            if (strip == null || strip.Id == null || strip.url == null) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed parsing: \"" + (element != null ? element.toString() : "null") + "\"", e);
            return null;
        } catch (IncompatibleClassChangeError e) {
            Log.e(TAG, "Failed parsing: \"" + (element != null ? element.toString() : "null") + "\"", e);
            return null;
        }
        return strip;
    }

    private static Date formatDate(String string) {
        // A new formatter is built per call, so concurrent calls share no formatter state; the
        // pattern needs a numeric zone offset after the time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        if (string != null) {
            try {
                return sdf.parse(string);
            } catch (ParseException e) {
                Log.e(TAG, "Failed parsing: \"" + (string == null ? "null" : string.toString()) + "\"", e);
            }
        }
        return null;
    }
}
