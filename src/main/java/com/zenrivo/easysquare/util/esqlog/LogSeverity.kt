/*
 * Severity of each log line; its name appears in both output forms.
 */
package com.zenrivo.easysquare.util.esqlog

enum class LogSeverity {
    INFO,
    WARNING,
    ERROR
}
