/*
 * Adapts Retrofit's Callback interface to two lambdas; each callback passes its arguments on
 * unchanged to the matching lambda.
 */
package com.zenrivo.easysquare.util.extension

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit's asynchronous call with the two outcomes as functions.
 */
fun <T> enqueue(
    call: Call<T>,
    onResponse: (Call<T>, Response<T>) -> Unit,
    onFailure: (Call<T>, Throwable) -> Unit
) {
    call.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = onResponse(call, response)

        override fun onFailure(call: Call<T>, t: Throwable) = onFailure(call, t)
    })
}
