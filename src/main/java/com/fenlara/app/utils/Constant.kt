/*
 * Holds shared string keys and limits, such as setting, user, token and config names, and the
 * server timestamp pattern.
 */
package com.fenlara.app.utils

object Constant {
    val settingData = "SettingData"
    val userData = "UserData"
    val MAXIMUM_COUNT = 5
    val LogIN = "LogOut"
    val startTime = "StartTime"
    val ISVIBRATE = "isVibrate"
    val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" // server date format ISO time
    val config = "Config"
    val token = "Token"
}
