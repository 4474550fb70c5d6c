package com.zenrivo.easysquare.cache

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.OkSingleton
import com.zenrivo.easysquare.RestClient
import com.zenrivo.easysquare.api.EasysquareApiKt
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * Builds one Retrofit instance when the object initializes and exposes the EasysquareApiKt
 * interface created from it. retrofit is declared before api, so it is ready when api is created.
 */
object RestClientKt {
    private val retrofit: Retrofit = buildRetrofit()
    val api: EasysquareApiKt = retrofit.create(EasysquareApiKt::class.java)

    private fun buildRetrofit(): Retrofit{
        // Retrofit tries converters in the order they are added. Scalars is tried first for plain
        // strings and primitives, and other bodies go to the non-strict SimpleXml converter, which
        // tolerates unmapped elements.
        return Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(EasysquareApplication.getSerializer()))
            .baseUrl(RestClient.baseUrl())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(OkSingleton.getInstance().okHttpClient).build()
    }
}
