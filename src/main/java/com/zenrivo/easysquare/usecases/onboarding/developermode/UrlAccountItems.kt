/*
 * Renders one account row of the lazy list for a given index, combining swipe-to-delete with a
 * login action. The class is itself a composable function of LazyItemScope and Int; it is built
 * once per list composition and invoked for each index. Each invocation remembers a delete state
 * built from UrlAccountDeleteState, which receives the shared removedItem holder, the list, the
 * presenter, the scope, the snackbar host and the two snackbar strings. Removal and restore of the
 * entry are therefore handled there.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.database.data.BaseUrlAccountData
import com.zenrivo.easysquare.ui.theme.SwipeToDelete
import com.zenrivo.easysquare.ui.theme.rememberDeleteState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

@OptIn(ExperimentalMaterialApi::class)
class UrlAccountItems(
    private val items: List<*>,
    private val removedItem: Ref.ObjectRef<*>,
    private val urlList: SnapshotStateList<*>,
    private val presenter: DeveloperModePresenter,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
    private val action: String
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // items is star-projected, so each entry is cast here; an element that is not
        // BaseUrlAccountData throws ClassCastException.
        val data = items[index] as BaseUrlAccountData
        val state = rememberDeleteState(
            UrlAccountDeleteState(
                removedItem,
                data,
                urlList,
                presenter,
                coroutineScope,
                snackbarHostState,
                message,
                action
            )
        )
        SwipeToDelete(state = state) {
            // The card's elevation animates up to 4 dp while a swipe has a direction, and back to
            // 0 dp once the direction is cleared.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                shape = RoundedCornerShape(8.dp),
                backgroundColor = Color.LightGray,
                elevation = animateDpAsState(
                    if (state.dismissDirection != null) 4.dp else 0.dp
                ).value,
            ) {
                // A tap on the row runs UrlAccountLoginAction for this entry's data.
                LoginListItemRow(
                    item = data,
                    onLoginClicked = UrlAccountLoginAction(presenter, data)
                )
            }
        }
    }
}
