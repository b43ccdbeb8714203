/*
 * Checks where SplashActivity sends the user after its delay: LoginActivity with no stored user,
 * ConfigActivity with a user but no config flag, and Main2Activity once config is "true".
 */
package com.fenlara.app

import android.os.Looper
import com.fenlara.app.activities.ConfigActivity
import com.fenlara.app.activities.LoginActivity
import com.fenlara.app.activities.Main2Activity
import com.fenlara.app.activities.SplashActivity
import com.fenlara.app.app.App
import com.fenlara.app.utils.Constant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun screenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing may start by 2.5 s of looper time, and something must start by 3 s, so the delay
        // lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun routesByStoredUserAndConfig() {
        assertEquals(LoginActivity::class.java.name, screenAfterSplash())

        // Stored values accumulate within the test: each step adds one entry to those before it.
        storeEncoded(Constant.userData, """{"user":{"id":"u-1","internal_id":"1001"}}""")
        assertEquals(ConfigActivity::class.java.name, screenAfterSplash())

        storeEncoded(Constant.config, "true")
        assertEquals(Main2Activity::class.java.name, screenAfterSplash())
    }
}
