/*
 * Runs the paired home screen, Main2Activity, against a simulated beacon and the test server.
 * pairedHome logs in through the app, stores the pairing flag and the MAC, and then builds the
 * screen. beacon() adds a simulated beacon at that MAC to BeaconSimulator, which setUp empties
 * before each test. Tests wait with runUntil under a time budget, or with runFor, for the
 * connection, reading, upload and dialogs to happen.
 */
package com.fenlara.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.fenlara.app.activities.ConfigActivity
import com.fenlara.app.activities.LoginActivity
import com.fenlara.app.activities.Main2Activity
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.BeaconSimulator
import com.kbeacon.kbeaconlib.KBSensorPackage.KBProximityRecord
import com.kbeacon.kbeaconlib.KBeacon
import com.kbeacon.kbeaconlib.SimulatedBeacon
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own fresh server with an
     * empty contact list.
     */
    private val server = TestServer.fresh()
    private val mac = "DD:33:0A:11:22:01"

    @Before
    fun setUp() {
        BeaconSimulator.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun pairedHome(user: String = "W1001", fromConfigScreen: Boolean = false): Main2Activity {
        logInThroughApp(user)
        // The pairing flag and the MAC are written before the screen is built, so its setup
        // already finds them; the MAC label is checked straight after setup.
        storeEncoded(Constant.config, "true")
        storeEncoded("MAC_Address", mac)
        val intent = Intent(RuntimeEnvironment.getApplication(), Main2Activity::class.java)
            .putExtra("fromConfigScreen", fromConfigScreen)
        return Robolectric.buildActivity(Main2Activity::class.java, intent).setup().get()
    }

    /**
     * The default password is the one the home screen connects with. Any other, as in
     * wrongPasswordRetriesThenAsksForIt, ends in Auth failed.
     */
    private fun beacon(password: String = "BEACON_PASSWORD", beep: Boolean = true) =
        BeaconSimulator.add(SimulatedBeacon(mac, -55, password, beep))

    private fun Main2Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Null unless the latest dialog is still showing and its title label holds exactly title.
     */
    private fun dialogTitled(title: String) =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.label_logout)
            ?.takeIf { it.text.toString() == title }

    /**
     * peek leaves the started intent in place, so it can be checked more than once.
     */
    private fun Main2Activity.nextScreen() = shadowOf(this).peekNextStartedActivity()?.component?.className

    @Test
    fun uploadsTheBeaconsContactsAndClearsThem() {
        val beacon = beacon().apply {
            // The server below receives these four values as s_majorId, s_userId, contactedTime
            // and totalContactTime, in constructor order.
            records.add(KBProximityRecord(1, 12, 1_700_000_000, 30))
            records.add(KBProximityRecord(2, 21, 1_700_000_600, 45))
        }
        val home = pairedHome()
        assertEquals("Beacon MAC : $mac", home.text(R.id.macAddress_textView))

        // Both conditions are needed: the label shows the upload finished, and the emptied records
        // show the beacon was cleared.
        runUntil(60_000) { home.text(R.id.lastUpdated_textView).startsWith("Last uploaded at") && beacon.records.isEmpty() }

        // Sorted by user ID, because the order in which the two contacts arrive is not asserted.
        val sent = server.contacts.sortedBy { it["s_userId"] }
        assertEquals(listOf("12", "21"), sent.map { it["s_userId"] })
        assertEquals(listOf("1", "2"), sent.map { it["s_majorId"] })
        assertEquals(listOf("1700000000", "1700000600"), sent.map { it["contactedTime"] })
        assertEquals(listOf("30", "45"), sent.map { it["totalContactTime"] })
        // Every row carries the logged-in user's ID and the internal ID the login returned.
        assertEquals(setOf("W1001"), sent.map { it["p_userId"] }.toSet())
        assertEquals(setOf("1001"), sent.map { it["p_internalId"] }.toSet())
        // Two more seconds give the screen time to disconnect from the beacon after clearing it.
        runFor(2000)
        assertEquals(KBeacon.STATE_DISCONNECTED, home.getMBeacon()!!.state)
    }

    @Test
    fun aCsvThatCannotBeWrittenFailsTheUploadAndKeepsTheRecords() {
        val beacon = beacon().apply { records.add(KBProximityRecord(1, 12, 1_700_000_000, 30)) }
        // A directory at the CSV's path makes writing the file fail. That must stop the upload
        // before anything reaches the server and before the record is cleared.
        File(RuntimeEnvironment.getApplication().filesDir, "dataFile.csv").mkdirs()
        pairedHome()
        runUntil(60_000) { ShadowToast.showedToast("Error while sending data to server") }
        assertEquals(1, beacon.records.size)
        assertTrue(server.contacts.isEmpty())
    }

    @Test
    fun noRecordsDisconnects() {
        beacon()
        val home = pairedHome()
        runUntil(60_000) { ShadowToast.showedToast("No record found") }
        runFor(2000)
        assertEquals(KBeacon.STATE_DISCONNECTED, home.getMBeacon()!!.state)
        assertTrue(server.contacts.isEmpty())
    }

    @Test
    fun beaconOutOfRangeOffersThePairingScreen() {
        val home = pairedHome()
        // No beacon is added, so connecting fails. The negative button then leads to the pairing
        // screen and clears the pairing flag.
        runUntil(60_000) { showingAlert("Can't connect to Beacon device") != null }
        showingAlert("Can't connect to Beacon device")!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runUntil { home.nextScreen() == ConfigActivity::class.java.name }
        assertEquals("false", readEncoded(Constant.config))
    }

    @Test
    fun readFailuresRetryThenAskToReconnect() {
        beacon().apply {
            records.add(KBProximityRecord(1, 12, 1_700_000_000, 30))
            // The first three reads fail. Within 90 s the dialog titled with the failing step
            // shows, and nothing is uploaded.
            failingReads = 3
        }
        pairedHome()
        runUntil(90_000) { dialogTitled("Error occurred : startReadFirstPage") != null }
        assertTrue(server.contacts.isEmpty())
    }

    @Test
    fun wrongPasswordRetriesThenAsksForIt() {
        beacon(password = "SITE-SECRET-01")
        pairedHome()
        runUntil(60_000) { showingAlert("Auth failed") != null }
    }

    @Test
    fun snoozeAsksAboutPpeThenUploads() {
        val beacon = beacon().apply { records.add(KBProximityRecord(1, 11, 1_700_000_000, 30)) }
        val home = pairedHome(user = "W2001", fromConfigScreen = true)
        runFor(6000) // the scan finds the beacon
        home.findViewById<View>(R.id.snooze)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.are_you_sure_you_wear_ppe), dialog.findViewById<TextView>(R.id.ios_text_logout)!!.text.toString())
        // ios_cancel in this dialog is the button that goes on to the upload, as the emptied
        // records and the server row show.
        dialog.findViewById<TextView>(R.id.ios_cancel)!!.performClick()

        runUntil(60_000) { beacon.records.isEmpty() }
        assertEquals(listOf("W2001"), server.contacts.map { it["p_userId"] })
    }

    @Test
    fun ringsTheBeaconOrSaysItCannot() {
        val beacon = beacon()
        val home = pairedHome(fromConfigScreen = true)
        runFor(6000) // the scan finds the beacon
        home.findViewById<View>(R.id.ringDevice)!!.performClick()
        runUntil(30_000) { ShadowToast.showedToast("send command to beacon success") }
        assertEquals("ring", beacon.lastCommand!!["msg"])

        // With beep support off, the same tap ends in the unsupported-ring toast instead.
        beacon.supportBeep = false
        runFor(2000)
        home.findViewById<View>(R.id.ringDevice)!!.performClick()
        runUntil(30_000) { ShadowToast.showedToast("Device does not support ring feature") }
    }

    @Test
    fun pairBeaconReturnsToTheConfigScreen() {
        val home = pairedHome(fromConfigScreen = true)
        home.findViewById<View>(R.id.pairBeacon)!!.performClick()
        // Confirming the reconnect alert clears the pairing flag, and after 1.5 s the pairing
        // screen has been started.
        showingAlert("Reconnect to Beacon device")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runFor(1500)
        assertEquals(ConfigActivity::class.java.name, home.nextScreen())
        assertEquals("false", readEncoded(Constant.config))
    }

    @Test
    fun logoutClearsTheUserAndOpensLogin() {
        val home = pairedHome(fromConfigScreen = true)
        // A stored last-upload time lets the test see logout reset it to an empty string.
        storeEncoded("lastDataUploadedDateTimeString", "15-12-2026 8:00 PM")
        home.findViewById<View>(R.id.logout)!!.performClick()
        // ios_cancel confirms the logout dialog here. Afterwards the stored login reply has no
        // user and the pairing flag is false.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_cancel)!!.performClick()

        assertEquals(LoginActivity::class.java.name, home.nextScreen())
        assertNull(Gson().fromJson(readEncoded(Constant.userData), LoginResponse::class.java).user)
        assertEquals("false", readEncoded(Constant.config))
        assertEquals("", readEncoded("lastDataUploadedDateTimeString"))
    }
}
