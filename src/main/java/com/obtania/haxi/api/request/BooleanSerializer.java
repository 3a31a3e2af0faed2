/*
 * Gson adapter for Boolean that reads leniently and writes numbers. A JSON null becomes false, a
 * number is true when non-zero, and a string goes through Boolean.parseBoolean. serialize writes 1
 * for true and 0 for false or null.
 */
package com.obtania.haxi.api.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BooleanSerializer implements
        JsonSerializer<Boolean>,
        JsonDeserializer<Boolean>
{
    @Override
    public Boolean deserialize(JsonElement json,
                               Type typeOfT,
                               JsonDeserializationContext context) throws JsonParseException
    {
        Boolean result;

        if (json.isJsonNull()) {
            result = false;
        } else {
            // An array or object here makes getAsJsonPrimitive throw.
            final JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                result = json.getAsBoolean();
            } else if (primitive.isNumber()) {
                // The number is read as an int, so 2 gives true and 0 gives false.
                result = json.getAsInt() != 0;
            } else {
                // Only "true", in any letter case, gives true; the string "1" gives false.
                String str = primitive.getAsString();
                result = Boolean.parseBoolean(str);
            }

        }

        return result;
    }

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement result;

        if (src == null) {
            result = new JsonPrimitive(0);
        } else {
            result = new JsonPrimitive(src ? 1 : 0);
        }

        return result;
    }
}
