/*
 * Represents a request outcome as a value, an error with an optional HTTP code, or a network
 * failure.
 */
package com.zenrivo.easysquare.cache

sealed class ResultWrapper<out T> {
    data class Success<out T>(val value: T) : ResultWrapper<T>()
    data class GenericError(val code: Int? = null, val message: String) : ResultWrapper<Nothing>()
    object NetworkError : ResultWrapper<Nothing>()
}
