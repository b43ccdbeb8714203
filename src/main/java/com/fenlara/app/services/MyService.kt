/*
 * Keeps a foreground worker alive for about ten minutes while logging a counter every second.
 * onHandleIntent first puts the notification from getNotification in the foreground and then
 * loops. onDestroy takes away that foreground state.
 */
package com.fenlara.app.services

import android.app.IntentService
import android.app.Notification
import android.content.Intent
import android.util.Log

import com.fenlara.app.R

class MyService : IntentService("My Intent Service") {

    override fun onHandleIntent(intent: Intent?) {
        startForeground(777, getNotification())
        // The range 0..599 is inclusive, so this runs 600 one-second sleeps, about ten minutes.
        for (i in 0..599) {
            Log.w("", "counter is = $i" + "1")
            try {
                Thread.sleep(1000)
            } catch (e: Exception) {
                Log.w("", "exception is is = " + e.localizedMessage)
            }
        }
    }

    private fun getNotification(): Notification {
        return Notification.Builder(applicationContext, "333")
            .setSmallIcon(R.drawable.applogoicon)
            .setContentTitle("snooze service start")
            .setContentText("You are requested for snooze")
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also removes the notification.
        stopForeground(true)
    }
}
