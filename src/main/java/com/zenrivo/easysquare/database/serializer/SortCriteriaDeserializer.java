/*
 * Ignores the context and reads with a fresh Gson that has no adapters registered, so the read
 * never comes back into this deserializer. Each call builds a new Gson instance.
 */
package com.zenrivo.easysquare.database.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.zenrivo.easysquare.data.boxlist.SortCaptionItem.SortCaptionItem;

import java.lang.reflect.Type;

/**
 * Reads a sort criterion that SortCriteriaSerializer wrote.
 */
public class SortCriteriaDeserializer implements JsonDeserializer<SortCaptionItem> {

    @Override
    public SortCaptionItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return new Gson().fromJson(json, SortCaptionItem.class);
    }
}
