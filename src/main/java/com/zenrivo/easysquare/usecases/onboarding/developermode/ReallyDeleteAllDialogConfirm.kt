/*
 * Wraps the delete-all callback as a function object for OK.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

class ReallyDeleteAllDialogConfirm(private val onDeleteAll: () -> Unit): () -> Unit {

    override fun invoke() {
        onDeleteAll()
    }
}
