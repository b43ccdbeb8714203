/*
 * Edits a stored SettingModel of numeric tuning values on one screen. onCreate reads the encoded
 * JSON from shared preferences, falls back to a fresh SettingModel when nothing is stored, and
 * fills one text field per value. The default RSSI is picked with a seek bar whose label holds the
 * chosen value. The update button parses every field, writes the model back as encoded JSON, and
 * shows a dialog whose button opens Main2Activity and closes this screen.
 */
package com.fenlara.app.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.fenlara.app.R
import com.fenlara.app.app.getPref
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.fenlara.app.utils.toast
import com.google.gson.Gson
import kotlin.math.abs

class SettingsActivity :  BaseActivityK() {

    lateinit var settingModel: SettingModel
    var peripheral: Double = 0.0
    val filered_RSSI: Float = -67f
    val noise: Double = 0.008
    val measure_noise: Double = 1.0
    val vector: Double = 1.0
    var control_vector: Double = 0.0
    val measure_vector: Double = 1.0
    var r: Float = 0.008f
    var q: Float = 1f
    var a: Float = 1f
    var b: Float =  1f
    var c: Float =  1f
    var x: Float? =  0f
    var x1: Float? =  0f
    var predX: Float? =  0f
    var K: Float? =  0f
    var finl: Float? =  0f
    var rssiDefault: Float =  -66f
    var rssiTxDefault: Float =  -56f
    var cov: Float? =   0f


    // Both the key and the stored value are encoded; an empty string means nothing was saved yet
    private fun readSettingData(): String {
        val pref = getPref(this)
        // The literal "default" is a sentinel compared before decoding, so decode only runs on a
        // value that was actually written.
        val stored = pref.mSharedPreferences.getString(pref.encode(Constant.settingData), "default")
        return if (stored == "default") "" else pref.decode(stored!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<AppCompatImageView>(R.id.back)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    finish()
                }

            })

        // Gson returns null for empty JSON, so a first run gets a new SettingModel with its own
        // defaults. When data exists, the stored string is read, decoded and parsed a second time
        // for the assignment.
        settingModel = if (Gson().fromJson(readSettingData(), SettingModel::class.java) == null)
            SettingModel()
        else
            Gson().fromJson(readSettingData(), SettingModel::class.java)


        var edt_peripheral = findViewById<AppCompatEditText>(R.id.edt_peripheral)
            edt_peripheral.setText(settingModel.peripheralData.toString())

        var edt_rssi = findViewById<AppCompatEditText>(R.id.edt_rssi)
            edt_rssi.setText(settingModel.filteredRssi.toString())

        var edt_noise = findViewById<AppCompatEditText>(R.id.edt_noise)
            edt_noise.setText(settingModel.processNoiceR.toString())

        var edt_measure_noise = findViewById<AppCompatEditText>(R.id.edt_measure_noise)
            edt_measure_noise.setText(settingModel.mesumermentNoiseQ.toString())

        var edt_vecor = findViewById<AppCompatEditText>(R.id.edt_vecor)
            edt_vecor.setText(settingModel.statreVectorA.toString())

        var edt_control_vector = findViewById<AppCompatEditText>(R.id.edt_control_vector)
            edt_control_vector.setText(settingModel.controlVectorB.toString())

        var edt_measure_vector = findViewById<AppCompatEditText>(R.id.edt_measure_vector)
            edt_measure_vector.setText(settingModel.measuremnetNoiceC.toString())


      var  edt_rssi_beacon = findViewById<AppCompatEditText>(R.id.edt_rssi_beacon)
            edt_rssi_beacon.setText(settingModel.rssiDefault.toString())

        var edt_tx_power = findViewById<AppCompatEditText>(R.id.edt_tx_power)
            edt_tx_power.setText(settingModel.txDefault.toString())



        // The bar covers 0..35, which maps to RSSI -50..-85. Progress is |rssiDefault| - 50, so
        // -66 gives 16. A value outside that span falls outside the bar's range, and the label
        // still shows the stored number until the bar is moved.
        var seekValue = findViewById<SeekBar>(R.id.seekValue)
            seekValue.max = 35
            seekValue.progress = abs(settingModel.rssiDefault.toInt()) - 50
            var txtLabel = findViewById<AppCompatTextView>(R.id.txtLabelRssiValue)
            // The label starts with the truncated stored value; it is the only source read back
            // for rssiDefault on update.
            txtLabel!!.text = settingModel.rssiDefault.toInt().toString()

            findViewById<SeekBar>(R.id.seekValue)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
var txtLabel = findViewById<AppCompatTextView>(R.id.txtLabelRssiValue)
                    // This inverts the mapping above: progress 16 shows "-66". The label is the
                    // only output, and nothing is saved until update is tapped.
                    txtLabel!!.text = "-" + (progress + 50)

                }




                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

        findViewById<AppCompatTextView>(R.id.update)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    try {
                        // An empty or non-numeric field makes toFloat() throw before anything is
                        // written, so the stored settings stay unchanged and a toast says so.
                        settingModel.peripheralData =
                            edt_peripheral.text.toString().toFloat()

                        settingModel.filteredRssi = edt_rssi.text.toString().toFloat()

                        settingModel.processNoiceR = edt_noise.text.toString().toFloat()
                        settingModel.mesumermentNoiseQ = edt_measure_noise.text.toString().toFloat()
                        settingModel.statreVectorA = edt_vecor.text.toString().toFloat()
                        settingModel.controlVectorB = edt_control_vector.text.toString().toFloat()
                        settingModel.measuremnetNoiceC = edt_measure_vector.text.toString().toFloat()
                        settingModel.txDefault = edt_tx_power.text.toString().toFloat()
                        // rssiDefault comes from the seek bar label, so "-66" parses to -66f. The
                        // edt_rssi_beacon field is filled on load but not read here.
                        settingModel.rssiDefault = findViewById<AppCompatTextView>(R.id.txtLabelRssiValue).text.toString().toFloat()

                        // This runs only after all nine parses succeed, so the model is written
                        // whole or not at all.
                        val pref = getPref(this@SettingsActivity)
                        val json = Gson().toJson(settingModel)
                        // The key and the JSON are both passed through encode, matching the encode
                        // and decode pair used in readSettingData. commit() writes synchronously,
                        // so the data is stored before the dialog appears.
                        pref.mEditor.putString(pref.encode(Constant.settingData), pref.encode(json))
                        pref.mEditor.commit()
                        dailog("Updated", this@SettingsActivity)
                    } catch (e: NumberFormatException) {
                        toast("Please enter valid values")
                    }
                }
            })


    }
    /**
     * Shows a custom dialog with the given message. Its only button leaves the screen for
     * Main2Activity.
     */
    fun dailog(message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.ios_dialog)

        // This clears the window's default background, so only the inflated ios_dialog layout is
        // drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setTitle("Title...")

        // set the custom dialog components - text and button
        dialog.setCancelable(false)

        val decline = dialog.findViewById<TextView>(R.id.ios_ok)
        val text = dialog.findViewById<TextView>(R.id.ios_text)

        text.setText(message)



        decline.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // This opens Main2Activity and then finishes SettingsActivity, so returning from
                // the main screen does not come back to these settings.
                val intent = Intent(this@SettingsActivity, Main2Activity::class.java)
                startActivity(intent)
                finish()


            }
        })
        dialog.show()

    }
}
