/*
 * Serves as the function that accepts or refuses a swipe's DismissValue, so the row disappears at
 * once while the final delete waits on the snackbar. The shared removedItem reference holds the
 * row's data for as long as the snackbar is open and is cleared when it closes either way.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrivo.easysquare.database.data.BaseUrlAccountData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Decides a swipe on a stored server and account row: the row leaves the list at once and a
 * snackbar offers to restore it. Restored, it goes back into the list; otherwise the presenter
 * deletes it for good.
 */
@OptIn(ExperimentalMaterialApi::class)
class UrlAccountDeleteState(
    private val removedItem: Ref.ObjectRef<*>,
    private val data: BaseUrlAccountData,
    private val urlList: SnapshotStateList<*>,
    private val presenter: DeveloperModePresenter,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
    private val action: String
) : (DismissValue) -> Boolean {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: DismissValue): Boolean {
        // Returning false for Default refuses the change, so a row snapping back never triggers
        // removal.
        if (value == DismissValue.Default) {
            return false
        }
        val list = urlList as SnapshotStateList<BaseUrlAccountData>
        val removed = removedItem as Ref.ObjectRef<BaseUrlAccountData?>
        // The row is taken out immediately and recorded in removedItem before the snackbar
        // suspends.
        list.remove(data)
        removed.element = data
        coroutineScope.launch {
            val result = snackbarHostState.showSnackbar(message, action, SnackbarDuration.Long)
            // Undo appends the data to the end of the list, so a row removed from the middle comes
            // back last; a timeout or dismiss deletes it through the presenter.
            if (result == SnackbarResult.ActionPerformed) {
                list.add(data)
            } else {
                presenter.deleteItem(data)
            }
            // Cleared after either outcome, so removedItem is non-null only while a snackbar is
            // pending.
            removed.element = null
        }
        return true
    }
}
