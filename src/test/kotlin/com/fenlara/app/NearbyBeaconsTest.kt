/*
 * Exercises the pre-login beacon list, ScanBeforeLogin, and the screens it leads to, against
 * BeaconSimulator with location granted. openList builds the list screen, row takes its first
 * RecyclerView child, and text reads a label within a row. Simulated beacons are added before the
 * screen opens so that its scan can find them. The later tests open ConnectActivity for a MAC and
 * check what reaches the simulated beacon.
 */
package com.fenlara.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlara.app.activities.BtActivity
import com.fenlara.app.activities.ConnectActivity
import com.fenlara.app.activities.LoginActivity
import com.fenlara.app.activities.ScanBeforeLogin
import com.fenlara.app.activities.SettingsActivity
import com.kbeacon.kbeaconlib.BeaconSimulator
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NearbyBeaconsTest {

    private val mac = "DD:33:0A:11:22:01"

    @Before
    fun setUp() {
        BeaconSimulator.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun openList() = Robolectric.buildActivity(ScanBeforeLogin::class.java).setup().get()

    private fun ScanBeforeLogin.row(): View = findViewById<RecyclerView>(R.id.recclerview)!!.getChildAt(0)

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun listsBeaconsWithFilteredRssiAndOpensThePanel() {
        // Stored user JSON holding only a name is enough for the greeting.
        storeEncoded(com.fenlara.app.utils.Constant.userData, """{"name":"Ana"}""")
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -60, "0000000000000000", true))
        val list = openList()
        assertEquals("Becon Successfully made", ShadowToast.getTextOfLatestToast())
        assertEquals("Welcome Ana!", list.findViewById<TextView>(R.id.username)!!.text.toString())
        // No settings are stored, so this label shows the default threshold.
        assertEquals("(Filtered RSSI Threshold: -67.0)", list.findViewById<TextView>(R.id.label_rssi)!!.text.toString())
        runFor(500)
        // A first reading passes through the filter unchanged, so the raw and filtered RSSI agree.
        assertEquals("RSSI: -60", list.row().text(R.id.rssi))
        assertEquals("FR:-60", list.row().text(R.id.filtered_rssi))

        beacon.rssi = -70
        runFor(1000)
        assertEquals("RSSI: -70", list.row().text(R.id.rssi))
        // One filter step from -60 toward -70 gives -65.02, the same value BeaconsAdapter shows in
        // AdaptersTest.
        assertEquals("FR:-65.02", list.row().text(R.id.filtered_rssi))

        list.row().performClick()
        val panel = shadowOf(list).nextStartedActivity
        assertEquals(ConnectActivity::class.java.name, panel.component!!.className)
        assertEquals(mac, panel.getStringExtra("DEVICE_MAC_ADDRESS"))
    }

    @Test
    fun eachBeaconRowKeepsItsOwnFilter() {
        BeaconSimulator.add(SimulatedBeacon(mac, -60, "0000000000000000", true))
        BeaconSimulator.add(SimulatedBeacon("DD:33:0A:11:22:02", -80, "0000000000000000", true))
        val list = openList()
        runFor(1500)
        // Compared as a set because the order of the two rows isn't fixed. Each row shows its own
        // raw RSSI as its filtered value, so neither beacon's readings enter the other's filter.
        val rows = list.findViewById<RecyclerView>(R.id.recclerview)!!.let { recycler -> (0 until 2).map { recycler.getChildAt(it) } }
        assertEquals(setOf("RSSI: -60" to "FR:-60", "RSSI: -80" to "FR:-80"),
            rows.map { it.text(R.id.rssi) to it.text(R.id.filtered_rssi) }.toSet())
    }

    @Test
    fun refreshRescansUntilScansKeepFailingThenAsksForAReboot() {
        // Three scans fail: after the first refresh the reboot alert is not yet shown, and after
        // the second it is.
        BeaconSimulator.failingScans = 3
        val list = openList()
        runFor(100)
        list.findViewById<View>(R.id.refresh)!!.performClick()
        runFor(600)
        val reboot = list.getString(R.string.bluetooth_error_need_reboot)
        // This holds both when no alert has shown and when an alert with another message is
        // showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } != reboot)
        list.findViewById<View>(R.id.refresh)!!.performClick()
        runFor(600)
        assertEquals(reboot, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun settingsAndLogout() {
        val list = openList()
        list.findViewById<View>(R.id.settings)!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        list.findViewById<View>(R.id.logout)!!.performClick()
        // ios_cancel confirms the logout, and the login screen is started.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_cancel)!!.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun panelWritesTheValuesOntoTheBeacon() {
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -60, "0000000000000000", true))
        openList()
        runFor(500) // the scan finds the beacon
        val intent = Intent(RuntimeEnvironment.getApplication(), ConnectActivity::class.java).putExtra("DEVICE_MAC_ADDRESS", mac)
        // The panel is built straight from an intent, the same kind a row click starts.
        val panel = Robolectric.buildActivity(ConnectActivity::class.java, intent).setup().get()
        runFor(500)
        listOf(R.id.edt_name to "Gate 3", R.id.edt_adv to "500", R.id.edt_tx to "-8",
            R.id.edt_uuid to "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", R.id.edt_major to "7", R.id.edt_minor to "42")
            .forEach { (id, value) -> panel.findViewById<EditText>(id)!!.setText(value) }
        panel.findViewById<View>(R.id.connect)!!.performClick()
        runFor(500)

        assertEquals("config data to beacon success", ShadowToast.getTextOfLatestToast())
        // Each typed value lands on the beacon; the advertising period arrives as a float, and
        // advType becomes 4.
        assertEquals(listOf("Gate 3", 500f, -8, 4, 7, 42),
            listOf(beacon.name, beacon.advPeriod, beacon.txPower, beacon.advType, beacon.major, beacon.minor))
    }

    @Test
    fun panelSendsNothingForInvalidInputOrAnUnknownBeacon() {
        val beacon = BeaconSimulator.add(SimulatedBeacon(mac, -60, "0000000000000000", true))
        openList()
        runFor(500)
        // panel builds ConnectActivity for a MAC, and fill types values into the given fields.
        fun panel(forMac: String) = Robolectric.buildActivity(ConnectActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ConnectActivity::class.java).putExtra("DEVICE_MAC_ADDRESS", forMac)).setup().get()
        fun ConnectActivity.fill(vararg values: Pair<Int, String>) = values.forEach { (id, value) -> findViewById<EditText>(id)!!.setText(value) }
        val screen = panel(mac)
        runFor(500)
        // A tx power of 99 and a malformed UUID make the input invalid. The beacon keeps its
        // simulated defaults for name, tx power, advType and major.
        screen.fill(R.id.edt_name to "Gate 3", R.id.edt_adv to "500", R.id.edt_tx to "99",
            R.id.edt_uuid to "not-a-uuid", R.id.edt_major to "7", R.id.edt_minor to "42")
        screen.findViewById<View>(R.id.connect)!!.performClick()
        runFor(500)
        assertEquals("input data invalid", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("KBeacon", 0, 8, null), listOf(beacon.name, beacon.txPower, beacon.advType, beacon.major))

        screen.fill(R.id.edt_major to "")
        screen.findViewById<View>(R.id.connect)!!.performClick()
        assertEquals("input data invalid", ShadowToast.getTextOfLatestToast())

        // A panel for a MAC the scan never found writes nothing, even with valid input, so the
        // simulated beacon's major stays null.
        val unknown = panel("AA:BB:CC:DD:EE:FF")
        unknown.fill(R.id.edt_name to "Gate 3", R.id.edt_adv to "500", R.id.edt_tx to "-8",
            R.id.edt_uuid to "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", R.id.edt_major to "7", R.id.edt_minor to "42")
        unknown.findViewById<View>(R.id.connect)!!.performClick()
        runFor(500)
        assertNull(beacon.major)
    }

    @Test
    fun btActivityAsksToSwitchBluetoothOn() {
        // With Bluetooth off, the screen asks for it through the system's enable request for a
        // result; with Bluetooth on, it starts nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val screen = Robolectric.buildActivity(BtActivity::class.java).setup().get()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivityForResult.intent.action)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val on = Robolectric.buildActivity(BtActivity::class.java).setup().get()
        assertNull(shadowOf(on).nextStartedActivityForResult)
    }
}
