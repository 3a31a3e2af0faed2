/*
 * Gson adapter for the BaseMessage hierarchy. It reads the MessageType field to choose the
 * concrete subclass, then hands the same JSON back to Gson through the context, which fills that
 * subclass's fields. serialize likewise delegates to the context using the runtime class.
 */
package com.obtania.haxi.api.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obtania.haxi.api.v2.entities.BaseMessage;
import com.obtania.haxi.api.v2.entities.MessageWithDeal;
import com.obtania.haxi.api.v2.entities.MessageWithPay;
import com.obtania.haxi.api.v2.entities.MessageWithText;

import java.lang.reflect.Type;

public class MessageSerializer
        implements JsonSerializer<BaseMessage>, JsonDeserializer<BaseMessage>
{
    @Override
    public BaseMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        BaseMessage result;

        // The element must be a JSON object; getAsJsonObject throws otherwise.
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement jsonType = jsonObject.get("MessageType");
        // The comparison below ignores case, so "deal", "DEAL" and "Deal" all give
        // MessageWithDeal, and "pay" gives MessageWithPay. A missing field leaves the empty
        // string, which like any other value falls through to MessageWithText.
        String type = "";
        if (jsonType != null)
            type = jsonType.getAsString();

        if (type.compareToIgnoreCase("Deal") == 0) {
            result = context.deserialize(json, MessageWithDeal.class);
        } else if (type.compareToIgnoreCase("Pay") == 0) {
            result = context.deserialize(json, MessageWithPay.class);
        } else {
            result = context.deserialize(json, MessageWithText.class);
        }

        return result;
    }

    @Override
    public JsonElement serialize(BaseMessage src, Type typeOfSrc, JsonSerializationContext context) {
        // The concrete class, as the registered type would call this serializer again.
        final JsonElement result = context.serialize(src, src.getClass());
        return result;
    }
}
