/*
 * Draws a gray close icon labelled "close box", taking no input and holding no state.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun `MapBottomSheetLambda-3`() {
  // The gray tint is fixed here, so the enclosing theme's content color has no effect on it.
  Icon(
    imageVector = Icons.Filled.Close,
    contentDescription = "close box",
    tint = Color.Gray
  )
}
