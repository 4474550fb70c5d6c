/*
 * Does nothing when invoked, so a dismiss request keeps the dialog open.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

object ReallyDeleteAllDialogNoOp : () -> Unit {

    override fun invoke() {
    }
}
