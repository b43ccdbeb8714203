/*
 * Drives beacon pairing against the test API server and BeaconSimulator's beacons: ConfigActivity
 * pairs the MAC the user types or scans, and BeaconConfigurationActivity picks a beacon by itself.
 * Every test starts with no beacons, location and camera granted, and W1001 logged in through
 * LoginActivity. It then adds beacons, advances the main looper with runFor or runUntil, and
 * answers the alert dialogs the screens show. Outcomes are read on the simulated beacon (last
 * command, password, iBeacon ids), in the server's user record and in the app's encoded
 * preferences.
 */
package com.fenlara.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenlara.app.activities.BeaconConfigurationActivity
import com.fenlara.app.activities.ConfigActivity
import com.fenlara.app.activities.LoginActivity
import com.fenlara.app.activities.Main2Activity
import com.fenlara.app.activities.ScannedBarcodeActivity
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.BeaconSimulator
import com.kbeacon.kbeaconlib.SimulatedBeacon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    /**
     * JUnit builds a new instance for each test, so the shared server is reset before every test
     * and server.users holds only that test's changes.
     */
    private val server = TestServer.fresh()
    private val mac = "DD:33:0A:11:22:01"

    @Before
    fun setUp() {
        // clear() also sets failingScans back to 0, so neither beacons nor scan failures carry
        // over from an earlier test.
        BeaconSimulator.clear()
        // With both granted, no screen asks at start; aRefusedCameraIsNotAskedForAgain denies the
        // camera again so it can see the request.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        logInThroughApp("W1001")
    }

    private fun openConfig(): ConfigActivity {
        val screen = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // The 2.5 s also cover a first scan result: pairsByMacAndOpensHome expects a toast with
        // the found MAC as soon as this returns.
        runFor(2500) // the scan starts after a second
        return screen
    }

    private fun ConfigActivity.configure(text: String) {
        findViewById<EditText>(R.id.qr_code)!!.setText(text)
        findViewById<View>(R.id.config)!!.performClick()
    }

    /**
     * Peeks without removing; when the next intent names no component, the result is null rather
     * than some later intent.
     */
    private fun nextScreen(screen: android.app.Activity): Intent? = shadowOf(screen).peekNextStartedActivity()
        ?.takeIf { it.component != null }

    @Test
    fun pairsByMacAndOpensHome() {
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -55, "0000000000000000", true))
        val screen = openConfig()
        assertEquals(mac, ShadowToast.getTextOfLatestToast())

        screen.configure(mac)
        runUntil { showingAlert("Device Connected") != null }
        // Pairing leaves two traces on the beacon: its last command carries msg "ring", and its
        // password is changed from the one it started with to "BEACON_PASSWORD".
        assertEquals("ring", beacon.lastCommand!!["msg"])
        assertEquals("BEACON_PASSWORD", beacon.password)
        showingAlert("Device Connected")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { shadowOf(screen).peekNextStartedActivity()?.component?.className == Main2Activity::class.java.name }

        assertTrue(shadowOf(screen).nextStartedActivity.getBooleanExtra("fromConfigScreen", false))
        assertEquals(listOf("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 11), listOf(beacon.uuid, beacon.major, beacon.minor))
        assertEquals(mac, server.users.first { it["id"].asString == "W1001" }["deviceId"].asString)
        assertEquals("true", readEncoded(Constant.config))
        assertEquals(mac, readEncoded("MAC_Address"))
    }

    @Test
    fun refusesEmptyFieldUnknownMacAndWrongPassword() {
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -55, "SITE-SECRET-01", true))
        val screen = openConfig()

        // The empty field and the unknown MAC are answered on the click itself with a toast, so no
        // looper time is run before reading it.
        screen.configure("")
        assertEquals("Please enter qr code", ShadowToast.getTextOfLatestToast())
        screen.configure("AA:BB:CC:DD:EE:FF")
        assertEquals("No Beacon Found with that Mac address", ShadowToast.getTextOfLatestToast())

        screen.configure(mac) // the default password, then the stored one, are refused
        runUntil { showingAlert("Auth failed") != null }
        val dialog = showingAlert("Auth failed")!!
        // The prompt's view is the field where the user types the password; the positive button
        // retries with it, and once connected the beacon again ends with BEACON_PASSWORD.
        shadowOf(dialog).view.let { it as EditText }.setText("SITE-SECRET-01")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { showingAlert("Device Connected") != null }
        assertEquals("BEACON_PASSWORD", beacon.password)
    }

    @Test
    fun afterAnsweringNoAWrongPasswordStillAsksForIt() {
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -55, "0000000000000000", true))
        val screen = openConfig()
        screen.configure(mac)
        runUntil { showingAlert("Device Connected") != null }
        showingAlert("Device Connected")!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runFor(1000)

        // The password the app used a moment ago now fails, so the second click must end in the
        // Auth failed prompt.
        beacon.password = "SITE-SECRET-01"
        screen.findViewById<View>(R.id.config)!!.performClick()
        runUntil { showingAlert("Auth failed") != null }
    }

    @Test
    fun aRefusedCameraIsNotAskedForAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val screen = openConfig()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        // Answers the request as denied; assertSame then holds only if no new request was made,
        // since each request records a new object.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSame(asked, shadowOf(screen).lastRequestedPermission)
    }

    @Test
    fun logoutClearsTheUserAndOpensLogin() {
        val screen = openConfig()
        screen.findViewById<View>(R.id.logout_btn_config)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_cancel)!!.performClick()

        assertEquals(LoginActivity::class.java.name, nextScreen(screen)!!.component!!.className)
        assertNull(Gson().fromJson(readEncoded(Constant.userData), LoginResponse::class.java).user)
        assertEquals("false", readEncoded(Constant.config))
    }

    @Test
    fun qrCodeResultFillsTheMacField() {
        BeaconSimulator.add(SimulatedBeacon(mac, -55, "0000000000000000", true))
        val screen = openConfig()
        screen.findViewById<View>(R.id.barCode)!!.performClick()
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ScannedBarcodeActivity::class.java.name, scan.intent.component!!.className)
        assertEquals(666, scan.requestCode)

        // The scanner delivers the MAC without separators; the screen puts a colon after every two
        // characters, turning DD330A112201 into DD:33:0A:11:22:01.
        shadowOf(screen).receiveResult(scan.intent, 666, Intent().putExtra("qr", "DD330A112201"))
        assertEquals(mac, screen.findViewById<EditText>(R.id.qr_code)!!.text.toString())
        screen.findViewById<View>(R.id.config)!!.performClick()
        runUntil { showingAlert("Device Connected") != null }
    }

    @Test
    fun autoPairingTakesTheNearestBeacon() {
        val far = BeaconSimulator.add(SimulatedBeacon("DD:33:0A:11:22:02", -80, "0000000000000000", true))
        // RSSI values are negative dBm, so -45 is the stronger signal; automatic pairing must take
        // near and never send a command to far.
        val near = BeaconSimulator.add(SimulatedBeacon(mac, -45, "0000000000000000", true))
        val screen = Robolectric.buildActivity(BeaconConfigurationActivity::class.java).setup().get()
        runUntil { showingAlert("Device Connected") != null }
        showingAlert("Device Connected")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { shadowOf(screen).peekNextStartedActivity()?.component?.className == Main2Activity::class.java.name }

        assertEquals(listOf(1, 11), listOf(near.major, near.minor))
        assertNull(far.lastCommand)
        assertEquals(mac, readEncoded("MAC_Address"))
        assertEquals("true", readEncoded(Constant.config))
    }

    @Test
    fun autoPairingLooksAgainAfterAFailedConnect() {
        // The first connect fails on SITE-SECRET-01 with a "password error" toast; once the
        // beacon's password is changed, a later round of scanning connects without a new screen
        // being built.
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -45, "SITE-SECRET-01", true))
        Robolectric.buildActivity(BeaconConfigurationActivity::class.java).setup()
        runUntil { ShadowToast.showedToast("password error") }
        beacon.password = "0000000000000000"
        runUntil { showingAlert("Device Connected") != null }
    }

    @Test
    fun autoPairingAfterNoForgetsABeaconThatLeft() {
        val far = BeaconSimulator.add(SimulatedBeacon("DD:33:0A:11:22:02", -80, "0000000000000000", true))
        val near = BeaconSimulator.add(SimulatedBeacon(mac, -45, "0000000000000000", true))
        Robolectric.buildActivity(BeaconConfigurationActivity::class.java).setup()
        runUntil { showingAlert("Device Connected") != null }
        // After No is answered, near leaves range. The screen must scan again and pair with far,
        // and the 60 s of looper time leave room for several rounds.
        showingAlert("Device Connected")!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        BeaconSimulator.remove(near)
        runUntil(60_000) { far.lastCommand != null }
    }

    @Test
    fun autoPairingWithoutBeaconOffersTryAgain() {
        val screen = Robolectric.buildActivity(BeaconConfigurationActivity::class.java).setup().get()
        // With no beacon in range, 12 s of looper time is enough for the screen to give up and
        // show its dialog; here ios_logout, not the Try Again view, closes the screen.
        runFor(12_000)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("No Beacon detected", dialog.findViewById<TextView>(R.id.label_logout)!!.text.toString())
        assertEquals("Try Again", dialog.findViewById<TextView>(R.id.ios_cancel)!!.text.toString())
        dialog.findViewById<TextView>(R.id.ios_logout)!!.performClick()
        assertTrue(screen.isFinishing)
    }
}
