/*
 * start keeps one current activity and loops over quarter-second slices of main-looper time. Each
 * slice sleeps briefly in real time, reports a toast whose text has changed, and types the ID once
 * if the login screen is current. It then drains the screens the current activity asked to start.
 * open turns an intent into a fully set-up activity, which becomes the current one.
 */
package com.fenlara.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.fenlara.app.activities.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The host's part of the README's start command, not a test (surefire's default run leaves it
 * out): starts the manifest's launcher activity under Robolectric, plays the phone's clock, opens
 * each screen the app starts and prints it, with the toasts it shows. The user grants location
 * and camera. With -Dapp.id=ID it types that ID on the login screen and taps Proceed.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = open(launch)
        var typedId = false
        var toast: String? = null
        // app.seconds sets how long the simulated run lasts, 20 by default. Four 250 ms slices
        // make one second, so the default gives 80 slices.
        val seconds = (System.getProperty("app.seconds") ?: "20").toInt()
        repeat(seconds * 4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(25) // server replies arrive in real time
            // A toast prints only when its text differs from the last one printed, so the same
            // toast shown twice in a row prints once.
            if (ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast()
                println("  toast: $toast")
            }
            val id = System.getProperty("app.id")
            // typedId makes the login happen once, even if the login screen stays current in later
            // slices.
            if (activity is LoginActivity && id != null && !typedId) {
                typedId = true
                println("  types ID $id and taps Proceed")
                activity.findViewById<EditText>(R.id.edt_fullname)!!.setText(id)
                activity.findViewById<Button>(R.id.btn_proceed)!!.performClick()
            }
            // Drains every start request of the current screen. Screens inside the app replace
            // activity, so later slices watch the new screen; screens outside it only have their
            // action printed.
            while (true) {
                val next = shadowOf(activity).nextStartedActivity ?: break
                if (next.component?.packageName == app.packageName) {
                    activity = open(next)
                } else {
                    println("  asks the system: ${next.action}")
                }
            }
        }
        println("Screen reached: ${activity.javaClass.simpleName}")
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible before it is
     * returned.
     */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("Screen: ${type.simpleName}")
        return activity
    }
}
