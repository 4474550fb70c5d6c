/*
 * Draws a white directions icon, labelled "open directions", inside a fixed 60 dp box.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun `MapBottomSheetLambda-6`() {
  // Size is applied before padding, so the 8 dp inset falls inside the 60 dp box, leaving 60 − 2×8
  // = 44 dp for the glyph.
  Icon(
    imageVector = Icons.Filled.Directions,
    contentDescription = "open directions",
    modifier = Modifier.size(60.dp).padding(8.dp),
    tint = Color.White,
  )
}
