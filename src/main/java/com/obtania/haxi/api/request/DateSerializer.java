/*
 * Gson adapter that reads and writes Date values as ISO 8601 strings through ISO8601DateParser.
 * Request registers it for parsing, so every Date field of a reply passes through deserialize.
 */
package com.obtania.haxi.api.request;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.util.ISO8601DateParser;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

public class DateSerializer
        implements JsonDeserializer<Date>,
        JsonSerializer<Date>
{
    final private static String TAG = DateSerializer.class.getSimpleName();

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date result = null;

        // A JSON null gives a null Date.
        if (!json.isJsonNull()) {
            String dateAsStr = json.getAsString();
            try {
                result = ISO8601DateParser.parse(dateAsStr);
            } catch (ParseException e) {
                if (BuildConstants.IS_LOG_ENABLED)
                    Log.w(TAG, e.toString());
            }
        }

        return result;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement element;
        // A null Date yields a Java null here rather than a JsonNull element.
        if (src == null) {
            element = null;
        } else {
            String dateAsStr = ISO8601DateParser.toString(src);
            element = new JsonPrimitive(dateAsStr);
        }

        return element;
    }
}
