/*
 * Gson adapter for the BaseShoutout hierarchy. It reads the ShoutoutType field to choose the
 * concrete subclass, then lets Gson fill that subclass through the context.
 */
package com.obtania.haxi.api.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obtania.haxi.api.v2.entities.BaseShoutout;
import com.obtania.haxi.api.v2.entities.ShoutoutWithAd;
import com.obtania.haxi.api.v2.entities.ShoutoutWithText;

import java.lang.reflect.Type;

public class ShoutoutSerializer
        implements JsonSerializer<BaseShoutout>, JsonDeserializer<BaseShoutout>
{
    @Override
    public BaseShoutout deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        BaseShoutout result;

        // The element must be a JSON object; getAsJsonObject throws otherwise.
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement jsonType = jsonObject.get("ShoutoutType");
        // The comparison below ignores case, so "picture" or "Picture" gives ShoutoutWithAd. A
        // missing field stays the empty string and, like every other value, gives
        // ShoutoutWithText.
        String type = "";
        if (jsonType != null)
            type = jsonType.getAsString();

        if (type.compareToIgnoreCase("picture") == 0) {
            result = context.deserialize(json, ShoutoutWithAd.class);
        } else {
            result = context.deserialize(json, ShoutoutWithText.class);
        }

        return result;
    }

    @Override
    public JsonElement serialize(BaseShoutout src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonElement result = context.serialize(src, typeOfSrc);
        return result;
    }
}
