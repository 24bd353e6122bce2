/*
 * Turns the root JSON of a story into a NativeContent subclass. Nested arrays are unwrapped to
 * their first element. The type member is then read through get and mapped by typeForName, and the
 * object goes back to Gson's context for binding.
 */
package com.lorvalor.rainbow.model.nativecontent;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Deserializer that picks the NativeContent subclass matching the "type" member and delegates
 * the parsing to it. Unknown types or failures yield UnsupportedNativeContent.
 */
public class NativeContentDeserializer implements JsonDeserializer<NativeContent> {
    private static final String TAG = "NativeContentDeserializer";

    @Override
    public NativeContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Works at any nesting depth: [[{...}]] unwraps twice to the object. An empty array leaves
        // null, which then fails inside the try and yields UnsupportedNativeContent.
        while (json instanceof JsonArray) {
            // Unwrap json arrays down to their first element.
            JsonArray jsonArray = (JsonArray) json;
            if(jsonArray.size() > 0 ){
                json = jsonArray.get(0);
            }else{
                json = null;
            }

        }
        // This cast is outside the try, so a primitive root such as a bare string throws
        // ClassCastException to the caller rather than returning the fallback.
        JsonObject contentObject = (JsonObject) json;
        try {
            // The deserializer is registered for NativeContent exactly, so asking the context for
            // a concrete subclass uses Gson's reflective binding instead of re-entering this
            // method.
            return context.deserialize(json, typeForName(get(contentObject, "type").getAsString()));

        } catch ( Exception e) {
            Log.w(TAG, "Failed parsing: \"" + (json != null ? json.toString() : "null") + "\"", e);
            return new UnsupportedNativeContent();
        }catch (IncompatibleClassChangeError e){
            Log.e(TAG, "Failed parsing: \"" + (json != null ? json.toString() : "null") + "\"", e);
            return new UnsupportedNativeContent();
        }
    }

    /**
     * Matching ignores case: Video gives VideoContent, article or wordpress_story gives
     * NativeArticle, and null or any other value gives UnsupportedNativeContent.
     */
    private Type typeForName(String name) {
        if (name != null) {
            if (name.equalsIgnoreCase(NativeContent.TYPE_VIDEO)) {
                return VideoContent.class;
            } else if (name.equalsIgnoreCase(NativeContent.TYPE_ARTICLE) || name.equalsIgnoreCase(NativeContent.TYPE_WORDPRESS_ARTICLE)) {
                return NativeArticle.class;
            }
        }
        return UnsupportedNativeContent.class;
    }

    private JsonElement get(JsonObject object, String name) {
        JsonElement result = object.get(name);
        if (result == null) {
            throw new JsonParseException("no '" + name + "' member found in json file.");
        }
        return result;
    }
}
