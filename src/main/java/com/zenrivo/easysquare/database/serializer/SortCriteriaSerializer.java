/*
 * Builds a new Gson with no adapters on each call and writes SortCaptionItem by its reflected
 * fields. Going through the context instead would call this serializer again for the same type,
 * without end.
 */
package com.zenrivo.easysquare.database.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrivo.easysquare.data.boxlist.SortCaptionItem.SortCaptionItem;

import java.lang.reflect.Type;

/**
 * Writes a sort criterion of a box list with its own fields. A plain Gson does it, since this
 * adapter is the one registered for the type.
 */
public class SortCriteriaSerializer implements JsonSerializer<SortCaptionItem> {

    @Override
    public JsonElement serialize(SortCaptionItem src, Type typeOfSrc, JsonSerializationContext context) {
        return new Gson().toJsonTree(src, SortCaptionItem.class);
    }
}
