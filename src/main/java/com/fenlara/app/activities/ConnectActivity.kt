package com.fenlara.app.activities

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.fenlara.app.R
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon
import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBeacon
import com.kbeacon.kbeaconlib.KBConnPara
import com.kbeacon.kbeaconlib.KBeaconsMgr
import com.kbeacon.kbeaconlib.UTCTime

class ConnectActivity : BaseActivityK() {

    var kBeacon: KBeacon? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_connect)

        // The beacon for the MAC this panel is given, connected as the other screens do
        val mac = intent.getStringExtra("DEVICE_MAC_ADDRESS")
        kBeacon = KBeaconsMgr.sharedBeaconManager(this).getBeacon(mac)
        kBeacon?.connectEnhanced(SharePreferenceMgr.shareInstance(application).getSingleBeaconPassword(mac), 20 * 1000,
            KBConnPara().apply { utcTime = UTCTime.getUTCTimeSeconds() }, KBeacon.ConnStateDelegate { _, _, _ -> })

        findViewById<AppCompatTextView>(R.id.connect).setOnClickListener {
            // toFloat and toInt throw on empty or non-numeric fields, which is reported as invalid
            // input. The common update is issued before the iBeacon fields are read.
            try {
                updateBeaconCommonPara(findViewById<AppCompatEditText>(R.id.edt_name).text.toString(), findViewById<AppCompatEditText>(R.id.edt_adv).text.toString().toFloat(), findViewById<AppCompatEditText>(R.id.edt_tx).text.toString().toInt())
                updateIBeaconPara(findViewById<AppCompatEditText>(R.id.edt_uuid).text.toString(), findViewById<AppCompatEditText>(R.id.edt_major).text.toString().toInt(), findViewById<AppCompatEditText>(R.id.edt_minor).text.toString().toInt())
            } catch (e: NumberFormatException) {
                toastShow("input data invalid")
            }
        }

    }

    fun updateBeaconCommonPara(name: String, avd: Float?, tx: Int?) {
        // When no beacon was found for the MAC, or it is disconnected, nothing is sent and no
        // message is shown.
        if (kBeacon?.isConnected != true) {
            return
        }
        val commPara = KBCfgCommon()
        //check the input data
        try {
            commPara.setName(name)
            commPara.setAdvPeriod(avd)
            commPara.setTxPower(tx)


            commPara.setAdvConnectable(0)
            commPara.setAutoAdvAfterPowerOn(0)

        } catch (e: KBException) {
            // Invalid input is reported and nothing is sent to the beacon.
            toastShow("input data invalid")
            e.printStackTrace()
            return
        }


        //config the beacon

        val cfgArray = ArrayList<KBCfgBase>(1)
        cfgArray.add(commPara)

        // The result arrives asynchronously and is reported only as a toast.
        kBeacon!!.modifyConfig(cfgArray, object : KBeacon.ActionCallback {
            override fun onActionComplete(success: Boolean, error: KBException?) {


                if (success) {
                    toastShow("config data to beacon success")
                } else {
                    // Assumes error is non-null whenever success is false.
                    toastShow("config failed for error:" + error!!.errorCode)
                }
            }
        })
    }

    //set iBeacon data to beacon
    fun updateIBeaconPara(uuid: String, major: Int, minor: Int) {
        // Same guard as the common update: a missing or disconnected beacon returns silently.
        if (kBeacon?.isConnected != true) {
            return
        }
        val commPara = KBCfgCommon()
        val iBeaconPara = KBCfgIBeacon()
        try {
            //set adv type to iBeacon
            commPara.setAdvType(4)


            //set the iBeacon data
            iBeaconPara.setUuid(uuid)
            iBeaconPara.setMajorID(major)
            iBeaconPara.setMinorID(minor)
        } catch (e: KBException) {
            toastShow("input data invalid")
            e.printStackTrace()
            return
        }


        //config the beacon

        val cfgArray = ArrayList<KBCfgBase>(2)
        // The common and iBeacon settings go out together in one modifyConfig call.
        cfgArray.add(commPara)
        cfgArray.add(iBeaconPara)

        kBeacon!!.modifyConfig(cfgArray, object : KBeacon.ActionCallback {
            override fun onActionComplete(success: Boolean, error: KBException?) {


                if (success) {
                    toastShow("config data to beacon success")
                } else {
                    toastShow("config failed for error:" + error!!.errorCode)
                }
            }
        })
    }

    fun toastShow(str: String) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show()
    }

}
