package com.zenrivo.easysquare.util.esqlog

/**
 * The keys of the log header (APPINFO lines): static facts of the build and device, then values
 * read at run time.
 */
enum class AppInfoKey {
    OS,
    PROCESS_NR,
    VERSION,
    BUNDLE_IDENTIFIER,
    DEVICE,
    MANUFACTURER,
    MODEL,
    BRAND,
    BOARD,
    FREE_DISK_BYTES,
    TOTAL_MEMORY,
    AVAILABLE_MEMORY,
    TIMEZONE,
    APP_NAME,
    LOCALE,
    PREFERRED_LOCALIZATIONS,
    UNIQUE_IDENTIFIER,
    LAUNCHER
}
