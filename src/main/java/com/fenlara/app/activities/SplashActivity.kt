/*
 * Shows the splash layout, reads the saved login record from encoded preferences, and after a
 * delay opens the login, configuration or main screen, depending on whether a user is stored and
 * whether a stored config flag is true.
 */
package com.fenlara.app.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.fenlara.app.R
import com.fenlara.app.app.getPref
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.utils.Constant
import com.google.gson.Gson

class SplashActivity : BaseActivityK() {
    var userData: LoginResponse? = null
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Both the key and the value are kept encoded, and the "default" fallback marks an absent
        // entry.
        val storedUser = getPref(this).mSharedPreferences.getString(getPref(this).encode(Constant.userData), "default")
        val userJson = if (storedUser == "default") "" else getPref(this).decode(storedUser!!)
        // Gson returns null for an empty string, so a missing record leaves userData null and
        // routes to login.
        userData = Gson().fromJson(userJson, LoginResponse::class.java)

        // Routes after 3000 ms, unless the splash is left first (onDestroy). Every branch finishes
        // this activity so Back does not return to the splash.
        handler.postDelayed({
            if (userData != null && userData!!.user != null) {
                val storedConfig = getPref(this).mSharedPreferences.getString(getPref(this).encode(Constant.config), "default")
                // A missing flag becomes false, and only text equal to "true", ignoring case,
                // opens the main screen; a stored "yes" still goes to ConfigActivity.
                val config = (if (storedConfig == "default") false.toString() else getPref(this).decode(storedConfig!!)).toBoolean()

                if (!config) {
                    startActivity(Intent(this, ConfigActivity::class.java))
                    finish()
                    return@postDelayed
                }

                startActivity(Intent(this, Main2Activity::class.java))
                finish()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }, 3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token clears every queued runnable and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }
}
