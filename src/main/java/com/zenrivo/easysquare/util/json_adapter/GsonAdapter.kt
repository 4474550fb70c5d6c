package com.zenrivo.easysquare.util.json_adapter

import com.google.gson.Gson
import com.google.gson.JsonParseException
import timber.log.Timber
import java.lang.reflect.Type

/**
 * Reads JSON through the given Gson; text that does not parse gives null.
 */
class GsonAdapter(private val gson: Gson) {

    fun <T> deserialize(json: String, type: Type): T? {
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            Timber.e(e)
            null
        }
    }
}
