/*
 * All sizes are multiples of 4 dp, and iconClickSize doubles iconSize to give a larger touch area.
 */
package com.zenrivo.easysquare.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacings and icon sizes of the Compose screens.
 */
object EsqSizes {
    val small = 4.dp
    val mid = 8.dp
    val big = 16.dp
    val large = 24.dp
    val iconSize = 24.dp
    val iconClickSize = 48.dp
}
