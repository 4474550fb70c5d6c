/*
 * Wraps Material's SwipeToDismiss. rememberDeleteState keeps a dismiss state across
 * recompositions, together with the caller's veto, and SwipeToDelete draws the row over an
 * alertRed box that holds a delete icon at its end.
 */
package com.zenrivo.easysquare.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DismissState
import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The state of a row that a swipe deletes; confirm decides whether the swipe stands.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun rememberDeleteState(confirm: (DismissValue) -> Boolean): DismissState =
    rememberDismissState(confirmStateChange = confirm)

/**
 * A row that can be swiped away, showing a delete sign behind it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SwipeToDelete(state: DismissState, content: @Composable RowScope.() -> Unit) {
    // No directions are given, so the default lets the row be swiped both ways. confirm receives
    // DismissedToEnd or DismissedToStart and can return false to snap the row back.
    SwipeToDismiss(
        state = state,
        background = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(EsqColors.alertRed)
                    .padding(horizontal = EsqSizes.big),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The background shows only where the content has moved away. A null
                // contentDescription keeps the icon out of accessibility announcements.
                Icon(Icons.Filled.Delete, contentDescription = null, tint = Color.White)
            }
        },
        dismissContent = content
    )
}
