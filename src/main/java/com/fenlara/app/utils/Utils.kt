/*
 * Answers whether the app currently holds the fine location permission; any result other than
 * granted gives false.
 */
package com.fenlara.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Utils {
    // Bluetooth scanning needs the location permission
    fun isLocationBluePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
