/*
 * Supplies the per-index composable for a lazy list of map pins, drawing each non-null pin through
 * the sheet's ListEntry.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class MapBottomSheetMapPinListItemsIndexedContent(
    val items: List<Any?>,
    val sheet: MapBottomSheet
) {
    // Each pin entry is followed by a divider, except the last one
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val mapPin = items[index] as FormPin?
        if (mapPin != null) {
            sheet.ListEntry(mapPin)
            // With three pins in sheet.formPinList, dividers follow indices 0 and 1 only.
            if (index < sheet.formPinList.lastIndex) {
                Divider(
                    thickness = 0.5.dp,
                    color = Color.Gray
                )
            }
        }
    }
}
