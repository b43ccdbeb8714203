/*
 * Checks the two notification paths under Robolectric: NotificationUtils' local notification, read
 * back from the shadow NotificationManager together with its channel and the SplashActivity it
 * opens, and MyService's foreground notification, read only after its handler has run to the end
 * on a separate thread.
 */
package com.fenlara.app

import android.app.NotificationManager
import android.content.Intent
import com.fenlara.app.activities.SplashActivity
import com.fenlara.app.services.MyService
import com.fenlara.app.utils.NotificationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun localNotificationOpensSplash() {
        NotificationUtils.showLocalNotification(app, 42, "Contact logged", "You were near a colleague")

        // single() fails on zero or on several notifications, so one call must post exactly one.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Contact logged", shadowOf(notification).contentTitle)
        assertEquals("You were near a colleague", shadowOf(notification).contentText)
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun snoozeServiceRunsInTheForeground() {
        // create() runs onCreate only and delivers no intent, so the handler is invoked through
        // reflection below.
        val service = Robolectric.buildIntentService(MyService::class.java).create().get()
        // the service's loop sleeps a second a round for ten minutes; interrupting each sleep ends it early
        val worker = Thread { service.onHandleIntentForTest(Intent(app, MyService::class.java)) }
        worker.start()
        // Each interrupt ends only the sleep it hits, so the test repeats it every millisecond
        // until the worker thread has returned; only then is the notification read.
        while (worker.isAlive) {
            worker.interrupt()
            Thread.sleep(1)
        }

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("333", notification.channelId)
        assertEquals("snooze service start", shadowOf(notification).contentTitle)
        assertNotNull(manager.getNotificationChannel("333"))
    }
}

/** onHandleIntent is protected: the system (here the test) calls it on the service's worker thread. */
private fun MyService.onHandleIntentForTest(intent: Intent) {
    // getDeclaredMethod sees only methods declared on MyService itself, so this relies on
    // MyService overriding onHandleIntent; setting isAccessible lifts the protected check.
    val method = MyService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
    method.isAccessible = true
    method.invoke(this, intent)
}
