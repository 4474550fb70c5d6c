/*
 * A callback object whose invocation performs no action at all.
 */
package com.zenrivo.easysquare.usecases.box.map

private object MapBottomSheetListEntryAction : (() -> Unit) {
    override fun invoke() {
    }
}
