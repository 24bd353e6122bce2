/*
 * Gson deserializer that chooses the concrete Item class from an object's "type" member, then asks
 * the context to fill that class. Names are looked up in a static map filled once when the class
 * loads, and an unknown name maps to UnknownItem. Several inputs yield an UnknownItem instead of
 * an exception: an element that is not a JSON object, a missing "type", a type that is not a
 * string, or a failure in the delegated deserialization. A caller parsing a list therefore gets an
 * UnknownItem in that slot, and the rest of the list still parses.
 */
package com.lorvalor.rainbow.model.nativecontent;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ArticleItemDeserializer implements JsonDeserializer<Item> {

    public static final String TAG = "ArticleItemDeserializer";
    /**
     * Filled by initJsonTypeMap in the static initializer and only read afterwards.
     */
    private static Map<String, Type> jsonTypeMap;

    static {
        initJsonTypeMap();
    }

    /**
     * A JSON null, array or primitive is logged at warning level and becomes UnknownItem without
     * looking for a type.
     */
    @Override
    public Item deserialize(JsonElement elem, Type type, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = elem instanceof JsonObject ? (JsonObject) elem : null;
        if (obj == null) {
            Log.w(TAG, "Failed parsing: \"" + (elem != null ? elem.toString() : "null") + "\". elem is not an JsonObject");
            return new UnknownItem();
        }
        try {
            final JsonElement itemType = getElementByName(obj, "type");
            // A type that is JSON null, an object or an array throws UnsupportedOperationException or
            // IllegalStateException here, and the item becomes UnknownItem.
            final String typeName = itemType.getAsString();
            final Type objType = typeForName(typeName);
            // The whole element, including its "type" member, is handed on, so the concrete class
            // sees all fields. Failures there are caught below.
            return context.deserialize(elem, objType);
        } catch (JsonParseException | IncompatibleClassChangeError | IllegalArgumentException
                | UnsupportedOperationException | IllegalStateException e) {
            // The catch also covers IncompatibleClassChangeError, so a linkage failure inside
            // delegated deserialization likewise ends as UnknownItem.
            Log.d(TAG, "Failed parsing: \"" + (elem != null ? elem.toString() : "null") + "\"", e);
            return new UnknownItem();
        }
    }

    private Type typeForName(String name) {
        final Type type = jsonTypeMap.get(name);
        // Lookup is exact and case-sensitive. For example, "Image" or "carousel" both give
        // UnknownItem.
        return type == null ? UnknownItem.class : type;
    }

    private JsonElement getElementByName(JsonObject root, String name) {
        final JsonElement elem = root.get(name);
        if (elem == null) {
            // Only an absent member throws here. A member set to JSON null is returned as JsonNull
            // and fails later in getAsString.
            throw new JsonParseException("no '" + name + "' member found in json file.");
        }
        return elem;
    }

    private static void initJsonTypeMap() {
        // Keys must match the "type" strings exactly, and a later put with the same key replaces
        // an earlier one. An Item class not listed here is never produced by this deserializer.
        jsonTypeMap = new HashMap<>();
        jsonTypeMap.put("image", ImageItem.class);
        jsonTypeMap.put("sanitized_html", SanatizedHtmlItem.class);
        jsonTypeMap.put("auto_bright", AutoBrightItem.class);
        jsonTypeMap.put("instagram", InstagramItem.class);
        jsonTypeMap.put("facebook", FacebookItem.class);
        jsonTypeMap.put("gallery", GalleryItem.class);
        jsonTypeMap.put("tweet", TweetItem.class);
        jsonTypeMap.put("video", VideoItem.class);
        jsonTypeMap.put(BylineItem.JSON_NAME, BylineItem.class);
        jsonTypeMap.put("title", TitleItem.class);
        jsonTypeMap.put(DeckItem.JSON_NAME, DeckItem.class);
        jsonTypeMap.put("top_deck", TopDeckItem.class);
        jsonTypeMap.put("pull_quote", PullQuote.class);
        jsonTypeMap.put(BackstoryItem.JSON_NAME, BackstoryItem.class);
        jsonTypeMap.put("inline_story", EmbeddedItem.class);
        jsonTypeMap.put(AuthorInfoItem.JSON_NAME, AuthorInfoItem.class);
        jsonTypeMap.put("list", ListItem.class);
        jsonTypeMap.put(AnimatedVideoItem.JSON_NAME, AnimatedVideoItem.class);
        jsonTypeMap.put("liveblog", LiveBlogItem.class);
        jsonTypeMap.put("podcast", PodcastItem.class);
        jsonTypeMap.put("interstitial_link", InterstitialLinkItem.class);
    }

}
