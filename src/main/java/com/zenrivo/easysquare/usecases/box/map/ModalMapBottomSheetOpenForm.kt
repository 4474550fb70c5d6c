/*
 * Opens the held pin's form on the sheet, skipping a null pin.
 */
package com.zenrivo.easysquare.usecases.box.map

private class ModalMapBottomSheetOpenForm(
    val formPin: FormPin?,
    val sheet: MapBottomSheet
) : (() -> Unit) {
    override fun invoke() {
        if (formPin != null) sheet.openForm(formPin)
    }
}
