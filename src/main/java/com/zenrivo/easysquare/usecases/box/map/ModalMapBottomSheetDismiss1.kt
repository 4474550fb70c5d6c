/*
 * Dismiss callback that closes the dialog through openDialog and hides the sheet's information
 * box.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.runtime.MutableState

private class ModalMapBottomSheetDismiss1(
    val openDialog: MutableState<Boolean>,
    val sheet: MapBottomSheet
) : (() -> Unit) {
    override fun invoke() {
        openDialog.value = false
        sheet.showInformationBox = false
    }
}
