/*
 * These colours are hard-coded, so unlike the resource colours the theme reads, they stay the same
 * in every configuration.
 */
package com.zenrivo.easysquare.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The colours of the Compose screens.
 */
object EsqColors {
    val background = Color(0xFFFFFFFF)
    val onSurface = Color(0xFF212121)
    val gray63 = Color(0xFFA1A1A1)
    val grey76 = Color(0xFFC2C2C2)
    val alertRed = Color(0xFFC62828)
    val infoBlue = Color(0xFF1565C0)
    val interactionGreen = Color(0xFF2E7D32)
}
