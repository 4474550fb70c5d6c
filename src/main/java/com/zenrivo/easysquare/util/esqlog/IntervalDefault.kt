/*
 * Interval lengths in milliseconds: LONG is 20 seconds, SHORT is 5.
 */
package com.zenrivo.easysquare.util.esqlog

enum class IntervalDefault(val value: Long) {
    LONG(20_000L), // 20 sec
    SHORT(5_000L) // 5 sec
}
