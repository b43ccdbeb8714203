package com.fenlara.app.adapters

/**
 * Callback that delivers the string of a clicked item.
 */
interface SelectedItemListener {
    fun onItemClick(data: String)
}
