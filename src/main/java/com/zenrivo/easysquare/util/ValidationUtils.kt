/*
 * The pattern is compiled on every call. The whole value must match, and null never does.
 */
package com.zenrivo.easysquare.util

/**
 * Checks input against a pattern, e.g. an e-mail address.
 */
object ValidationUtils {

    fun isValid(value: String?, regex: String): Boolean {
        return value != null && Regex(regex).matches(value)
    }
}
