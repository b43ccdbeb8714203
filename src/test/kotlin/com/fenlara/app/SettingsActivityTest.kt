/*
 * Checks SettingsActivity against the encoded settingData preference: defaults when nothing is
 * stored, saving edited values, showing them on a second screen, OK in the Updated dialog leading
 * to Main2Activity, and an empty field refused with the stored data unchanged.
 */
package com.fenlara.app

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.fenlara.app.activities.Main2Activity
import com.fenlara.app.activities.SettingsActivity
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun showsDefaultsWhenNothingIsStored() {
        val screen = open()
        assertEquals("-67.0", screen.text(R.id.edt_rssi))
        assertEquals("0.008", screen.text(R.id.edt_noise))
        assertEquals("-56.0", screen.text(R.id.edt_tx_power))
        // The label follows the seek bar as -(progress + 50): progress 16 gives -66 here, and 25
        // gives -75 below.
        assertEquals("-66", screen.text(R.id.txtLabelRssiValue))
        assertEquals(16, screen.findViewById<SeekBar>(R.id.seekValue)!!.progress)
    }

    @Test
    fun updateStoresTheValuesAndReopenShowsThem() {
        val screen = open()
        screen.findViewById<EditText>(R.id.edt_rssi)!!.setText("-70.5")
        screen.findViewById<EditText>(R.id.edt_measure_noise)!!.setText("2.0")
        screen.findViewById<SeekBar>(R.id.seekValue)!!.progress = 25
        assertEquals("-75", screen.text(R.id.txtLabelRssiValue))
        screen.findViewById<TextView>(R.id.update)!!.performClick()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Updated", dialog.findViewById<TextView>(R.id.ios_text)!!.text.toString())
        val stored = Gson().fromJson(readEncoded(Constant.settingData), SettingModel::class.java)
        // Only the three edited values are named, so every other field must come out equal to
        // SettingModel's own default.
        assertEquals(SettingModel(filteredRssi = -70.5f, mesumermentNoiseQ = 2f, rssiDefault = -75f), stored)

        // The first screen stays open; this second one shows what was stored, not the defaults.
        val again = open()
        assertEquals("-70.5", again.text(R.id.edt_rssi))
        assertEquals("-75", again.text(R.id.txtLabelRssiValue))

        // OK is pressed on the first screen's dialog, so that screen's next started activity is
        // checked, not the second screen's.
        dialog.findViewById<TextView>(R.id.ios_ok)!!.performClick()
        assertEquals(Main2Activity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        again.findViewById<EditText>(R.id.edt_noise)!!.setText("")
        again.findViewById<TextView>(R.id.update)!!.performClick()
        assertEquals("Please enter valid values", ShadowToast.getTextOfLatestToast())
        assertEquals(stored, Gson().fromJson(readEncoded(Constant.settingData), SettingModel::class.java))
    }
}
