/*
 * Wraps the cancel callback as a function object for Cancel.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

class ReallyDeleteAllDialogDismiss(private val onCancel: () -> Unit) : () -> Unit {

    override fun invoke() {
        onCancel()
    }
}
