/*
 * Shorthands for visibility and enabled state; invisible keeps the view's space in the layout,
 * while toggleVisibility's hidden state gives it up.
 */
package com.zenrivo.easysquare.util.extension

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/**
 * Shown when show is true, else gone.
 */
fun View.toggleVisibility(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}
