/*
 * Application class that, when the process starts, initialises Paper storage and, on Android 8.0
 * and later, registers two notification channels. It then publishes itself through companion
 * fields. getPref lets any object reach this instance's single, lazily built SharedPreferenceUtil.
 */
package com.fenlara.app.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.fenlara.app.utils.SharedPreferenceUtil
import io.paperdb.Paper

class App : Application() {

    private val TAG = ".MyApplicationName"

    val preference: SharedPreferenceUtil by lazy { SharedPreferenceUtil(this) }

    override fun onCreate() {
        super.onCreate()
        Paper.init(applicationContext)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // NotificationChannel exists only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("234", "Channel Two", NotificationManager.IMPORTANCE_DEFAULT)
            val noti = NotificationChannel("333", "Channel Two", NotificationManager.IMPORTANCE_DEFAULT).apply {description = "This is channel two for audio notifications"}
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannels(mutableListOf(noti,notificationChannel))
        }

        // These fields are set last in onCreate; before that point getApp and getPref throw
        // UninitializedPropertyAccessException and context is null.
        application = this
        context = this
    }

    companion object {
        private lateinit var application: App

        var context: Context? = null

        fun getApp(): App {
            return application
        }
    }
}

/**
 * The owner argument is not used; every caller gets the same preference instance held by App.
 */
fun Any.getPref(owner: Any = this): SharedPreferenceUtil {
    return App.getApp().preference
}
