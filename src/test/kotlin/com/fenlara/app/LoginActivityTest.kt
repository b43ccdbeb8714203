/*
 * Drives LoginActivity under Robolectric against the test server. open builds a fresh screen
 * before each test, logIn types an ID and taps Proceed, and alertText reads the message of the
 * latest dialog. The tests check where the login reply and the token end up in storage, what stops
 * a request from being sent, and that later calls carry the token.
 */
package com.fenlara.app

import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fenlara.app.activities.ConfigActivity
import com.fenlara.app.activities.LoginActivity
import com.fenlara.app.activities.SettingsActivity
import com.fenlara.app.apiServices.RetroUtils
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.pojoClasses.AllUserData
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * A new server for each test instance, so authorizations and contacts start empty in every
     * test.
     */
    private val server = TestServer.fresh()

    private lateinit var activity: LoginActivity

    @Before
    fun open() {
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun logIn(id: String) {
        activity.findViewById<EditText>(R.id.edt_fullname)!!.setText(id)
        activity.findViewById<Button>(R.id.btn_proceed)!!.performClick()
    }

    private fun alertText(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_text)!!.text.toString()

    @Test
    fun logsInAndOpensConfigScreen() {
        logIn("W1001")
        runUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == ConfigActivity::class.java.name }

        // The reply is kept twice: as encoded JSON under Constant.userData and in Paper's default
        // book. The token is also stored on its own under Constant.token.
        val user = Gson().fromJson(readEncoded(Constant.userData), LoginResponse::class.java)
        assertEquals("1001", user.user!!.internalId)
        assertEquals("North Yard", user.site!!.siteName)
        assertEquals(user.user!!.authToken, readEncoded(Constant.token))
        assertEquals("W1001", Paper.book().read<LoginResponse>(Constant.userData)!!.user!!.id)
        // the request and reply bodies, with the ID and the token, stay out of the device log
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(user.user!!.authToken!!) || it.msg.contains("W1001") })
    }

    @Test
    fun refusesBlankUnknownIdAndNoNetwork() {
        // An ID of only spaces counts as blank: the field shows the validation error and no
        // request reaches the server.
        logIn("  ")
        assertEquals(activity.getString(R.string.fnamevalidation), activity.findViewById<EditText>(R.id.edt_fullname)!!.error)
        assertTrue(server.authorizations.isEmpty())

        logIn("W9999")
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.ios_text) != null }
        // An ID the server doesn't know gets this alert once the reply arrives.
        assertEquals("Incorrect ID\nPlease check your ID and try again", alertText())

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network the error alert is already showing right after the tap. Since no
        // login has succeeded in this test, no token was ever stored.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        logIn("W1001")
        assertEquals(activity.getString(R.string.wentwrong), alertText())
        assertNull(readEncoded(Constant.token))
    }

    @Test
    fun settingsIconOpensSettings() {
        activity.findViewById<android.view.View>(R.id.settings)!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterCallsCarryTheToken() {
        logIn("W1001")
        runUntil { readEncoded(Constant.token) != null }
        var users: ArrayList<AllUserData>? = null
        // The failure callback throws, so an error reply fails the test at once.
        RetroUtils.usersApi("W1001", { users = it }, { throw AssertionError(it.message) })
        runUntil { users != null }

        // The users come back in the server's order, and the request carried the stored token as a
        // Bearer authorization.
        assertEquals(listOf("Ana Silva", "Ben Okafor"), users!!.map { it.name })
        assertEquals("Bearer " + readEncoded(Constant.token), server.authorizations.last())
    }

    @Test
    fun sendDataToServerUploadsTheCsvRows() {
        logIn("W1001")
        runUntil { readEncoded(Constant.token) != null }
        // Called directly once the token is stored; the upload sends two contact rows, each with
        // its own user and internal IDs.
        activity.sendDataToServer()
        runUntil { server.contacts.isNotEmpty() }

        assertEquals(listOf("1ab0d273-b104-4eaf-a722-e4dcdde7c223", "2"), server.contacts.map { it["p_userId"] })
        assertEquals(listOf("1926", "100"), server.contacts.map { it["p_internalId"] })
        assertEquals("10", server.contacts[0]["totalContactTime"])
        assertTrue(File(activity.filesDir, "dataFile.csv").exists())
    }
}
