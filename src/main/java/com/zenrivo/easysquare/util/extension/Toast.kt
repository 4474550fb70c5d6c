/*
 * Shows the message in a short-duration Android toast.
 */
package com.zenrivo.easysquare.util.extension

import android.content.Context
import android.widget.Toast

fun shortToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
