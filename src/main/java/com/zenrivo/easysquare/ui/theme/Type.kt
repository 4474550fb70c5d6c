package com.zenrivo.easysquare.ui.theme

import androidx.compose.material.Typography

/**
 * The text styles of the Compose screens (Material defaults).
 */
val Typography = Typography()

/**
 * The same styles under the name most screens use.
 */
@get:JvmName("getTypographyStyles")
val typography = Typography
