/*
 * Shared test helpers: one lazily started API server, control of the main looper's clock, login
 * through the real screen, lookup of the showing alert, and preference access with the app's own
 * key and value encoding.
 */
package com.fenlara.app

import android.os.Looper
import apiserver.ApiServer
import com.fenlara.app.app.App
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The API server stand-in, started once; the app is pointed at it before its first request. */
object TestServer {
    private val server: ApiServer by lazy {
        ApiServer(File("stubs/server/users.json")).start().also {
            // Set inside also, so the app's URL property exists from the first access of server,
            // and fresh() is the only path to that access.
            System.setProperty("fenlara.api.url", it.url)
        }
    }

    /** The server with its data file's users and nothing received. */
    fun fresh(): ApiServer = server.apply { reset() }
}

/**
 * Runs the phone's clock in steps, giving the server real time to answer, until done() holds;
 * past maxMillis of the phone's time it only waits, up to 20 s, for replies still on their way.
 */
fun runUntil(maxMillis: Long = 30_000, step: Long = 100, done: () -> Boolean) {
    var waited = 0L
    // The 20 s of real time count from the call, not from when the looper budget runs out:
    // runUntil(60_000) first spends at least 600 × 10 ms = 6 s of it.
    val deadline = System.currentTimeMillis() + 20_000
    // done() is checked before any step, so a condition that already holds returns at once.
    while (!done()) {
        if (waited < maxMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            waited += step
        } else {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The real sleep gives the server and background threads time to answer between looper
        // steps.
        Thread.sleep(10)
    }
}

/** Runs the phone's clock for the given time. */
fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Logs in through the app's login screen, so the stored user and token are the server's. */
fun logInThroughApp(id: String) {
    val login = org.robolectric.Robolectric.buildActivity(com.fenlara.app.activities.LoginActivity::class.java).setup().get()
    login.findViewById<android.widget.EditText>(R.id.edt_fullname)!!.setText(id)
    login.findViewById<android.view.View>(R.id.btn_proceed)!!.performClick()
    runUntil { readEncoded(com.fenlara.app.utils.Constant.token) != null }
    shadowOf(login).clearNextStartedActivities()
}

/** The AlertDialog with this title when it is the latest one and showing, else null. */
fun showingAlert(title: String): android.app.AlertDialog? =
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == title }

/** Stores a value the way the app does: key and value encoded by SharedPreferenceUtil. */
fun storeEncoded(key: String, value: String) {
    val pref = App.getApp().preference
    // commit() writes synchronously, so a screen built next reads the value.
    pref.mEditor.putString(pref.encode(key), pref.encode(value)).commit()
}

/** Reads a value the way the app does, or null when nothing is stored. */
fun readEncoded(key: String): String? {
    val pref = App.getApp().preference
    return pref.mSharedPreferences.getString(pref.encode(key), null)?.let { pref.decode(it) }
}
