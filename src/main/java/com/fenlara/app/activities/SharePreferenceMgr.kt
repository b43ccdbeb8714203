/*
 * Reads beacon passwords keyed by MAC from a private preferences file, and returns a fixed default
 * when a MAC has none stored. shareInstance builds a fresh manager on each call rather than
 * caching one.
 */
package com.fenlara.app.activities

import android.content.Context

/**
 * Beacon passwords kept by MAC; a beacon with no stored password answers with the factory
 * default.
 */
class SharePreferenceMgr private constructor(context: Context) {

    private val passwords = context.getSharedPreferences("beacon_passwords", Context.MODE_PRIVATE)

    fun getSingleBeaconPassword(mac: String?): String =
        passwords.getString(mac, DEFAULT_PASSWORD) ?: DEFAULT_PASSWORD

    companion object {
        private const val DEFAULT_PASSWORD = "0000000000000000"

        fun shareInstance(context: Context): SharePreferenceMgr = SharePreferenceMgr(context)
    }
}
