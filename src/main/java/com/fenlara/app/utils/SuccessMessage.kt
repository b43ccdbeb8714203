/*
 * Wraps one success text as a value that compares by content.
 */
package com.fenlara.app.utils

data class SuccessMessage(val message: String)
