/*
 * A callback object whose invocation has no effect.
 */
package com.zenrivo.easysquare.usecases.box.map

private object MapBottomSheetAddNavigationButtonRowAction : (() -> Unit) {
    override fun invoke() {
    }
}
