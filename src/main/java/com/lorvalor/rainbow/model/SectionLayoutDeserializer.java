/*
 * Turns one JSON object into a SectionLayout by hand: it reads the plain keys, then walks the
 * articles array and picks a stub subclass for each entry. Entries with uniqueId become ad stubs,
 * type 2 becomes comics and type 3 horoscope; anything else becomes a plain NativeContentStub, and
 * each entry is handed back to the Gson context. A JsonParseException anywhere yields an empty
 * SectionLayout instead of a partial one.
 */
package com.lorvalor.rainbow.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class SectionLayoutDeserializer implements JsonDeserializer<SectionLayout> {

	private static final String TAG = SectionLayoutDeserializer.class.getSimpleName();

	@Override
	public SectionLayout deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		SectionLayout layout = new SectionLayout();
		try {
			JsonObject jsonObject = (JsonObject) json;

			// The keys read here (contenturl, bgcolor, fontcolor, leadStory) differ from the
			// @SerializedName names on SectionLayout, so this path expects its own JSON shape.
			JsonElement objElem = jsonObject.get("contenturl");
			if (objElem != null)
				layout.setContentUrl(objElem.getAsString());

			// The name must be read before the article loop, because ad entries copy it in as
			// sectionTitle.
			objElem = jsonObject.get("name");
			if (objElem != null)
				layout.setName(objElem.getAsString());

			objElem = jsonObject.get("lmt");
			if (objElem != null)
				layout.setLmt(objElem.getAsLong());

			objElem = jsonObject.get("bgcolor");
			// A JSON null is skipped, so bgcolor stays null and the horoscope default below can
			// still apply.
			if (objElem != null && !(objElem instanceof JsonNull))
				layout.setBgcolor(objElem.getAsString());

			objElem = jsonObject.get("fontcolor");
			if (objElem != null && !(objElem instanceof JsonNull))
				layout.setFontColor(objElem.getAsString());

			objElem = jsonObject.get("leadStory");
            if (objElem != null) {
                TopStoryNativeContentStub leadStory = context.deserialize(objElem, TopStoryNativeContentStub.class);
                layout.setLeadStory(leadStory);
            }

			objElem = jsonObject.get("articles");
			JsonArray articles = objElem.getAsJsonArray();

			for (int index = 0; index < articles.size(); index++) {
				JsonObject obj = articles.get(index).getAsJsonObject();
                // The order of checks matters: an entry with uniqueId is always an ad, even if it
                // also carries type 2 or 3.
                if (obj.has("uniqueId")) {
                    // A missing layout name is written as an explicit JSON null rather than left
                    // out.
                    JsonElement sectionName = layout.getName() == null ? JsonNull.INSTANCE : new JsonPrimitive(layout.getName());
                    obj.add("sectionTitle", sectionName);
                    AdContentStub adStub = context.deserialize(obj, AdContentStub.class);
                    layout.getArticles().add(adStub);
                } else if (isComicsStub(obj)) {
                    ComicsContentStub comicsStub = context.deserialize(obj, ComicsContentStub.class);
                    layout.getArticles().add(comicsStub);
                } else if (isHoroscopeStub(obj)) {
                    HoroscopeContentStub horoscopeContentStub = context.deserialize(obj, HoroscopeContentStub.class);
                    layout.getArticles().add(horoscopeContentStub);
					// Only fills in a background colour when the JSON supplied none; an explicit
					// bgcolor wins because it was set before the loop.
					if (TextUtils.isEmpty(layout.getBgcolor())) {
						layout.setBgcolor("#DFC463");
					}
                } else {
                    NativeContentStub contentStub = context.deserialize(obj, NativeContentStub.class);
                    layout.getArticles().add(contentStub);
                }
			}

		} catch (JsonParseException e) {
			// Logs the whole element and discards any fields already set, returning a fresh empty
			// layout.
			Log.w(TAG, "Failed parsing: \"" + json.toString() + "\"", e);
			return new SectionLayout();
		}

		return layout;
	}

    // type 2 marks a comics stub
    private boolean isComicsStub(JsonObject jsonObject) {
        if (!jsonObject.has("type")) {
            return false;
        }
        JsonElement typeObj = jsonObject.get("type");
        // Only a primitive type counts, here and in isHoroscopeStub; an object or array under type
        // makes the entry fall through to a plain stub.
        if (typeObj instanceof JsonPrimitive && typeObj.getAsInt() == 2) {
            return true;
        }
        return false;
    }

	// type 3 marks a horoscope stub
	private boolean isHoroscopeStub(JsonObject jsonObject) {
		if (!jsonObject.has("type")) {
			return false;
		}
		JsonElement typeObj = jsonObject.get("type");
		if (typeObj instanceof JsonPrimitive && typeObj.getAsInt() == 3) {
			return true;
		}
		return false;
	}

}
