/*
 * Draws a white directions icon labelled "open directions" at Icon's default size, with no click
 * handling of its own.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun `MapBottomSheetLambda-7`() {
  Icon(
    imageVector = Icons.Filled.Directions,
    contentDescription = "open directions",
    tint = Color.White
  )
}
