/*
 * Draws a gray close icon, labelled "close box" for accessibility services, with no parameters,
 * state or click handling of its own.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun `MapBottomSheetLambda-1`() {
  // The fixed gray tint replaces Icon's default tint, which comes from the surrounding content
  // color.
  Icon(
    imageVector = Icons.Filled.Close,
    contentDescription = "close box",
    tint = Color.Gray
  )
}
