/*
 * Draws a gray right-pointing chevron icon, labelled "open form" for accessibility services, with
 * no click handling of its own.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun `MapBottomSheetLambda-4`() {
  Icon(
    imageVector = Icons.Filled.ChevronRight,
    contentDescription = "open form",
    tint = Color.Gray
  )
}
