/*
 * Wraps the app's private preferences file, which is named after the package and holds keys and
 * values Base64-encoded. Readers encode the key before the lookup and decode what comes back, and
 * get then parses that decoded text as JSON with Gson.
 */
package com.fenlara.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson

/**
 * The app's own storage: keys and values are both kept encoded (Base64 of their UTF-8 text), so
 * every reader passes the key through encode and the stored value through decode.
 */
class SharedPreferenceUtil(context: Context) {

    val mSharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    val mEditor: SharedPreferences.Editor = mSharedPreferences.edit()

    /**
     * NO_WRAP leaves out line breaks, so the same key always encodes to one exact string that
     * lookups can match.
     */
    fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    fun decode(value: String): String = String(Base64.decode(value, Base64.NO_WRAP), Charsets.UTF_8)

    // The decoded value stored under key, or defaultValue when nothing is stored
    fun getData(key: String, defaultValue: String): String =
        mSharedPreferences.getString(encode(key), null)?.let { decode(it) } ?: defaultValue

    // The JSON stored under key as an object of the given class; null when nothing is stored
    operator fun <T> get(key: String, type: Class<T>): T? = Gson().fromJson(getData(key, ""), type)
}
