/*
 * Writes each Field with its runtime class. A DateField in a list declared as Field therefore
 * keeps the members it adds in the JSON, and FieldDeserializer can restore it from there.
 */
package com.zenrivo.easysquare.database.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrivo.easysquare.data.forms.Field;

import java.lang.reflect.Type;

/**
 * Writes a Field as its own class, so all of its fields are kept. Its type code goes with it, from
 * which FieldDeserializer creates the same class again.
 */
public class FieldSerializer implements JsonSerializer<Field> {

    @Override
    public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src, src.getClass());
    }
}
