/*
 * Two logging levels, a standard one and a debug one.
 */
package com.zenrivo.easysquare.util.esqlog

@Suppress("unused")
enum class LogLevel {
    STANDARD,
    DEBUG
}
