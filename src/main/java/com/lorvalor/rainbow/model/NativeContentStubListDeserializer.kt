package com.lorvalor.rainbow.model

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type
import java.util.LinkedList

/**
 * Custom JSON deserializer for lists of [NativeContentStub]s, so that we map the correct subclass to
 * each item in the JSON object.
 *
 * We check for a uniqueId field or the value of the type field in order to determine the correct
 * subclass to use.
 */
class NativeContentStubListDeserializer : JsonDeserializer<List<NativeContentStub?>?> {

    /**
     * Returns null for a null or non-array element; an array entry that is not a JSON object makes
     * asJsonObject throw.
     */
    override fun deserialize(jsonElement: JsonElement?,
                             type: Type?,
                             jsonDeserializationContext: JsonDeserializationContext): List<NativeContentStub?>? {

        jsonElement?.let { element ->

            // If it's not an array for some reason (wouldn't be a list otherwise), return null.
            if (element !is JsonArray) {
                return null
            }

            // One entry per array element, kept in array order.
            val stubList: LinkedList<NativeContentStub?> = LinkedList()
            // Check order matters: uniqueId wins over any type, and a missing or unmatched type
            // falls back to NativeContentStub.
            element.asJsonArray.forEach { subElement ->
                    with (subElement.asJsonObject) {

                        // If we find a uniqueId field, then it is an AdContentStub.
                        if (has("uniqueId")) {
                            stubList.add(jsonDeserializationContext.deserialize(this,
                                    AdContentStub::class.java))
                        } else if (isComicsStub(this)) {
                            stubList.add(jsonDeserializationContext.deserialize(this,
                                    ComicsContentStub::class.java))
                        } else if (isHoroscopeStub(this)) {
                            stubList.add(jsonDeserializationContext.deserialize(this,
                                    HoroscopeContentStub::class.java))
                        } else if (isLoginPromoStub(this)) {
                            stubList.add(jsonDeserializationContext.deserialize(this,
                                    LoginPromoContentStub::class.java))
                        } else {
                            stubList.add(jsonDeserializationContext.deserialize(this,
                                    NativeContentStub::class.java))
                        }
                    }
             }
                return stubList
        }
        return null
    }

    /**
     * Type 2 selects comics, 3 horoscope and 4 login promo.
     */
    private fun isComicsStub(jsonObject: JsonObject): Boolean {
        if (!jsonObject.has("type")) {
            return false
        }
        val jsonElement = jsonObject.get("type")
        // A JSON null type is not a JsonPrimitive and yields false. A non-numeric string makes
        // asInt throw. A fraction is truncated, so 2.5 counts as 2.
        return jsonElement is JsonPrimitive && (jsonElement as JsonPrimitive).asInt == 2
    }

    private fun isHoroscopeStub(jsonObject: JsonObject): Boolean {
        if (!jsonObject.has("type")) {
            return false
        }
        val jsonElement = jsonObject.get("type")
        return jsonElement is JsonPrimitive && (jsonElement as JsonPrimitive).asInt == 3
    }

    private fun isLoginPromoStub(jsonObject: JsonObject): Boolean {
        if (!jsonObject.has("type")) {
            return false
        }
        val jsonElement = jsonObject.get("type")
        return jsonElement is JsonPrimitive && (jsonElement as JsonPrimitive).asInt == 4
    }
}
