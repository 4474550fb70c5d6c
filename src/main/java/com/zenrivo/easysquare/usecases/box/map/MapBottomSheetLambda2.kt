/*
 * Draws a gray close icon, labelled "close box" for screen readers, with no parameters, state or
 * click handling.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun `MapBottomSheetLambda-2`() {
  // With no modifier, the icon keeps the default size that Icon gives its vector.
  Icon(
    imageVector = Icons.Filled.Close,
    contentDescription = "close box",
    tint = Color.Gray
  )
}
