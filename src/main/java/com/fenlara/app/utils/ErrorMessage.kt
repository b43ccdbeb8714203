/*
 * Wraps one error text as a value that compares by content.
 */
package com.fenlara.app.utils

data class ErrorMessage(val message: String)
