/*
 * Dismiss handler that sets openDialog to false and also clears the sheet's showInformationBox
 * flag.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.runtime.MutableState

private class ModalMapBottomSheetDismiss2(
    val openDialog: MutableState<Boolean>,
    val sheet: MapBottomSheet
) : (() -> Unit) {
    override fun invoke() {
        openDialog.value = false
        sheet.showInformationBox = false
    }
}
