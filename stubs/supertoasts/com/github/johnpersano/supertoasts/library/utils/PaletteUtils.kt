/*
 * Stand-in for SuperToasts 2.0 (not served by any registry): colours given as hex text.
 */
package com.github.johnpersano.supertoasts.library.utils

import android.graphics.Color

object PaletteUtils {
    fun getSolidColor(hex: String): Int = Color.parseColor("#$hex")
}
