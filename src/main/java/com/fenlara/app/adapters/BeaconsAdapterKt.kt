package com.fenlara.app.adapters

/**
 * Private to this file, so no other file can refer to it.
 */
private const val LOG_TAG = "LeDeviceListAdapter"
