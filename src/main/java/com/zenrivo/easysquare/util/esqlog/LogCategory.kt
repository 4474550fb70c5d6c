/*
 * Category of each log line; its name is written into CSV rows.
 */
package com.zenrivo.easysquare.util.esqlog

enum class LogCategory {
    APPINFO,
    REQUEST,
    INTERACTION,
    RUNTIME,
    EXCEPTION
}
