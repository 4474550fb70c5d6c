/*
 * Passing the runtime class rather than typeOfSrc makes Gson write every field of the concrete
 * subclass, not only those declared on ActionType, so the stored JSON can be read back as that
 * subclass.
 */
package com.zenrivo.easysquare.database.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrivo.easysquare.data.actions.ActionType;

import java.lang.reflect.Type;

/**
 * Writes a ActionType as its own class, so all of its fields are kept. Its type code goes with it, from
 * which ActionTypeDeserializer creates the same class again.
 */
public class ActionTypeSerializer implements JsonSerializer<ActionType> {

    @Override
    public JsonElement serialize(ActionType src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src, src.getClass());
    }
}
