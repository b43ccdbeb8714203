/*
 * Stateless helpers for edit fields, toasts, minute differences and number formatting. Both toast
 * functions share one implementation.
 */
package com.fenlara.app.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.TimeUnit

fun AppCompatEditText.setErrorFocus(errorMessage: String) {
    this.error = errorMessage
    this.requestFocus()
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Both toast functions would compile to the same static JVM signature, so this one is renamed.
 */
@JvmName("toastIn")
fun toast(context: Context, msg: String) = context.toast(msg)

/**
 * Truncates toward zero: a date1 that is 90 seconds after date2 gives 1, and an earlier date1
 * gives a negative count.
 */
fun getDuration(date1: Date, date2: Date): Long {
    val duration = date1.time - date2.time
    return TimeUnit.MILLISECONDS.toMinutes(duration)
}

fun EditText.observeTextChange(body: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
            body(charSequence.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }

    })
}

fun customFormat(pattern: String, value: String): String {
    val formatter = DecimalFormat(pattern)
    // DecimalFormat only formats numbers, so the text is parsed first
    return formatter.format(value.toDouble())
}
