@file:JvmName("AppKt")

package com.fenlara.app.app

import com.fenlara.app.utils.SharedPreferenceUtil

fun Any.getPref(owner: Any = this): SharedPreferenceUtil {
    return App.getApp().preference
}
