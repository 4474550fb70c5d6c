/*
 * Turns stored JSON back into the right ActionType subclass. It reads the object's type string,
 * looks up the class in a fixed table and lets Gson fill that class. A code missing from the table
 * stops the whole parse with a JsonParseException.
 */
package com.zenrivo.easysquare.database.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zenrivo.easysquare.data.actions.ActionType;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.actions.MailActionType;
import com.zenrivo.easysquare.data.actions.OpenMapActionType;
import com.zenrivo.easysquare.data.actions.OpenURLActionType;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.actions.SummaryActionType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the ActionType subclass that the stored type code names (ActionTypeSerializer writes it).
 */
public class ActionTypeDeserializer implements JsonDeserializer<ActionType> {

    /**
     * Codes are case-sensitive keys. A new ActionType subclass needs its code added here, or
     * stored copies of it can no longer be read.
     */
    private static final Map<String, Class<? extends ActionType>> TYPES = new HashMap<>();

    static {
        TYPES.put("ouat", OpenURLActionType.class);
        TYPES.put("cfat", CloseFormActionType.class);
        TYPES.put("omat", OpenMapActionType.class);
        TYPES.put("mat", MailActionType.class);
        TYPES.put("sat", ServerActionType.class);
        TYPES.put("suat", SummaryActionType.class);
    }

    @Override
    public ActionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement type = json.getAsJsonObject().get("type");
        Class<? extends ActionType> clazz = type != null ? TYPES.get(type.getAsString()) : null;
        if (clazz == null) {
            // For {"type":"zz"} the message reads Unknown action type: "zz", because the element
            // prints with its quotes; when there is no type member at all, the message ends in
            // null.
            throw new JsonParseException("Unknown action type: " + type);
        }
        return context.deserialize(json, clazz);
    }
}
