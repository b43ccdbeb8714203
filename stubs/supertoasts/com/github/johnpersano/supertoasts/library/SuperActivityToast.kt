/*
 * Stand-in for SuperToasts 2.0 (not served by any registry): shows its text as a plain Android
 * toast; frame, colour and animations are not drawn.
 */
package com.github.johnpersano.supertoasts.library

import android.content.Context
import android.widget.Toast

class SuperActivityToast private constructor(private val context: Context) {

    private var text = ""
    private var duration = 2000

    fun setText(text: String) = apply { this.text = text }

    fun setDuration(duration: Int) = apply { this.duration = duration }

    fun setFrame(frame: Int) = this

    fun setColor(color: Int) = this

    fun setAnimations(animations: Int) = this

    fun show() {
        Toast.makeText(context, text, if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Style and type are ignored in this stub, unlike SuperToasts, which styles the toast by
         * them.
         */
        fun create(context: Context, style: Style, type: Int) = SuperActivityToast(context)
    }
}
