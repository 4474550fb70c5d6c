/*
 * On dismissal, clears the openDialog state and turns off the sheet's information box as well.
 */
package com.zenrivo.easysquare.usecases.box.map

import androidx.compose.runtime.MutableState

private class ModalMapBottomSheetDismiss3(
    val openDialog: MutableState<Boolean>,
    val sheet: MapBottomSheet
) : (() -> Unit) {
    override fun invoke() {
        openDialog.value = false
        sheet.showInformationBox = false
    }
}
