/*
 * A callback object that does nothing when it is invoked.
 */
package com.zenrivo.easysquare.usecases.box.map

private object ModalMapBottomSheetNoOp : (() -> Unit) {
    override fun invoke() {
    }
}
