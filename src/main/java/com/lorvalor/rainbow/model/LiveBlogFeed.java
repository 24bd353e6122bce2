/*
 * parseJson accepts either an array root or an object holding the array under "feed"; any other
 * root yields an empty feed. Entries that are not objects are skipped. Each remaining entry
 * becomes one item whose fields are read as text, with missing or JSON-null values left null.
 */
package com.lorvalor.rainbow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a live blog: a JSON array (or an object holding it under "feed") of objects with
 * cms_title, cms_date, cms_modified and transformed_content.slug, the fields the service selects.
 */
public class LiveBlogFeed {
    private final List<LiveBlogFeedItem> feed = new ArrayList<>();

    public static LiveBlogFeed parseJson(String json) {
        LiveBlogFeed result = new LiveBlogFeed();
        JsonElement root = JsonParser.parseString(json);
        JsonArray items = root.isJsonArray() ? root.getAsJsonArray()
                : root.isJsonObject() && root.getAsJsonObject().has("feed") ? root.getAsJsonObject().getAsJsonArray("feed") : new JsonArray();
        for (JsonElement e : items) {
            // Non-object entries are skipped without error.
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            LiveBlogFeedItem item = new LiveBlogFeedItem();
            item.title = str(o, "cms_title");
            item.date = str(o, "cms_date");
            item.modifiedDate = str(o, "cms_modified");
            JsonElement tc = o.get("transformed_content");
            // The slug is preferred whenever transformed_content is an object, even if it has no
            // slug (then the link is null). The top-level "link" is used only when
            // transformed_content is absent or not an object.
            item.link = tc != null && tc.isJsonObject() ? str(tc.getAsJsonObject(), "slug") : str(o, "link");
            result.feed.add(item);
        }
        return result;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and a JSON null both give null; a number value comes back as its text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public List<LiveBlogFeedItem> getFeed() {
        // Returns the list itself, so callers see and can change the parsed items.
        return feed;
    }

    /**
     * The fields have no setters; parseJson fills them directly.
     */
    public static class LiveBlogFeedItem {
        private String title;
        private String date;
        private String link;
        private String modifiedDate;

        public LiveBlogFeedItem() {
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public String getLink() {
            return link;
        }

        public String getModifiedDate() {
            return modifiedDate;
        }
    }
}
