/*
 * Each method is a GET whose address comes from the @Url argument, with query parameters and
 * headers taken from maps, as an EasySquareCall supplies them. As suspend functions they return
 * the converted body directly and throw on failure instead of using callbacks.
 */
package com.zenrivo.easysquare.api

import com.zenrivo.easysquare.data.boxlist.Boxlist
import com.zenrivo.easysquare.data.forms.Form
import com.zenrivo.easysquare.data.forms.ResourceResult
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The calls of the background preload (CacheWorker) as suspend functions, on the same URLs,
 * parameters and headers as EasysquareApi.
 */
interface EasysquareApiKt {

    @GET
    suspend fun loadBoxList(@Url url: String, @QueryMap queryMap: Map<String, String>, @HeaderMap headerMap: Map<String, String>): Boxlist

    @GET
    suspend fun loadForm(@Url url: String, @QueryMap queryMap: Map<String, String>, @HeaderMap headerMap: Map<String, String>): Form

    @GET
    suspend fun loadResource(@Url url: String, @QueryMap queryMap: Map<String, String>, @HeaderMap headerMap: Map<String, String>): ResourceResult
}
