/*
 * Wraps a value so that repeated LiveData deliveries hand it out only once. peekContent still
 * reads the value without marking it handled.
 */
package com.zenrivo.easysquare.util

/**
 * A value sent once through LiveData: getContentIfNotHandled gives it to the first reader only.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content
}
