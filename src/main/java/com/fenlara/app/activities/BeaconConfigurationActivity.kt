/*
 * Finds the nearest beacon, connects to it and writes the logged-in user's iBeacon settings to it
 * before moving on to Main2Activity. The scan delegate fills mBeaconsDictory and keeps
 * mBeaconsArray sorted by signal strength. startDetectingBeacons polls that list once a second
 * and, from the seventh tick on, connects to the first entry. The connection callback then calls
 * ringDevice, whose success opens askForUserConsent; a "Yes" there leads to updateIBeaconPara. The
 * flags checkForBeacon, beaconFound and disconnectedManually are shared by these delayed steps and
 * decide whether each one goes ahead, stops or starts detection again.
 */
package com.fenlara.app.activities

import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.fenlara.app.R
import com.fenlara.app.app.getPref
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.utils.Constant
import com.fenlara.app.utils.Utils
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketEddyTLM
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketIBeacon
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger
import com.kbeacon.kbeaconlib.KBConnPara
import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBeacon
import com.kbeacon.kbeaconlib.KBeacon.ActionCallback
import com.kbeacon.kbeaconlib.KBeacon.ConnStateDelegate
import com.kbeacon.kbeaconlib.KBeaconsMgr
import com.kbeacon.kbeaconlib.KBeaconsMgr.KBeaconMgrDelegate
import com.kbeacon.kbeaconlib.UTCTime

import gurtek.mrgurtekbase.KotlinBaseActivity

import kotlinx.android.synthetic.main.activity_beacon_configuration.*

import java.io.Serializable

class BeaconConfigurationActivity : KotlinBaseActivity() {
    private val TAG = BeaconConfigurationActivity::class.java.simpleName

    /**
     * Threshold for onScanFailed. The toast appears once mScanFailedContinueNum has reached this
     * value, which is from the third failure on.
     */
    private val MAX_ERROR_SCAN_NUMBER = 2


    private var mPrefMgr: SharePreferenceMgr? = null
    private var mBeaconsDictory: HashMap<String, KBeacon>? = null
    private var mBeaconsMgr: KBeaconsMgr? = null
    private var mBtAdapter: BluetoothAdapter? = null
    /**
     * MAC of the beacon passed to connectEnhanced. The connection callback ignores events from any
     * other MAC, so this is set before the connect call.
     */
    private var mCurrentConnectingDevMac: String? = null
    var disconnectedManually = false
    /**
     * Parsed once in onCreate. It supplies the greeting's internalId and the major and minor
     * values written by updateIBeaconPara.
     */
    var userData: LoginResponse ?= null

    // Beacons collected from the scan callbacks, nearest (strongest RSSI) first
    private var mBeaconsArray = ArrayList<KBeacon>() 

    private var mScanFailedContinueNum = 0
    /**
     * Set when a beacon is picked. While it is true, a tick resets the counter and schedules no
     * further tick, so polling stops until restartDetectingBeacons or a busy connect clears it.
     */
    var beaconFound = false
    /**
     * Number of one-second detection ticks since the last reset. It sets when a beacon may be
     * picked (above 6) and when the no-beacon dialog appears (above 10).
     */
    var beaconTimerValue = 0

    


    var selectedBeaconMac = ""
    var major = ""
    var minor = ""
    /**
     * The beacon picked by startDetectingBeacons. The consent dialog and the post-config
     * disconnects act on this field, not on the callback's argument.
     */
    var beacon: KBeacon? = null
    /**
     * Cleared by every exit path (close button, back, dialog Close), so any pending tick or
     * delayed scan start does nothing once the screen is closing.
     */
    var checkForBeacon = true

    val DEFAULT_PASSWORD = "0000000000000000"
    private val REQUEST_ENABLE_BT = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_beacon_configuration)
        checkBt()
        mPrefMgr = SharePreferenceMgr.shareInstance(application)
        mBeaconsDictory = HashMap(50) //默认容量50个
        mBeaconsMgr = KBeaconsMgr.sharedBeaconManager(this)
        if (mBeaconsMgr == null) {
            toastShow("Make sure the phone supports BLE funtion")
            return
        }
        mBeaconsMgr!!.delegate = beaconMgrDeletate
        mBeaconsMgr!!.setScanMode(1)
        mBeaconsMgr!!.setScanMinRssiFilter(-100) 

        val pref = getPref(this)
        // Stored values are encoded; "default" marks a missing entry
        val storedUserData = pref.mSharedPreferences.getString(pref.encode(Constant.userData), "default")
        // With no stored login, userdata is "". Gson returns null for empty input, so userData
        // stays null and the major/minor fallbacks in updateIBeaconPara apply.
        val userdata = if (storedUserData == "default") "" else pref.decode(storedUserData!!)
        val gson = Gson()
        this.userData = gson.fromJson(userdata, LoginResponse::class.java)

        // The greeting is set only when the parsed login carries an internalId.
        if (userData?.user?.internalId != null){
            welcome_text.text = "Welcome "+ userData?.user?.internalId
        }

        closeButton.setOnClickListener {
            checkForBeacon = false
            mBeaconsMgr?.stopScanning()
            finish()
        }
        // Detection polling starts after 1 s and scanning after 3 s, so the first few ticks
        // usually see an empty list. A screen closed before then starts no scan.
        Handler().postDelayed({ startDetectingBeacons() }, 1000)

        // startScanning is called once here without checks. handleStartScan then checks the
        // permission and calls it again, reporting any nonzero status.
        Handler().postDelayed({
            if (checkForBeacon) {
                mBeaconsMgr?.startScanning()
                handleStartScan()
            }
        },3000)
    }
    /**
     * Maps the status returned by startScanning to a toast. A status of 0 is silent and any value
     * other than 1 or 2 gets the generic message.
     */
    private fun handleStartScan() {
        if (!checkBluetoothPermitAllowed()) {
            toastShow("BLE scanning need location permission")
            return
        }
        val startStatus: Int = mBeaconsMgr!!.startScanning()
        if (startStatus != 0) {
            if (startStatus == 2) {
                toastShow("BLE function is not enable")
            } else if (startStatus == 1) {
                toastShow("BLE scanning has no location permission")
            } else {
                toastShow("BLE scanning unknown error")
            }
        }
    }

    /**
     * When the permission is missing, this requests both location permissions (request code 23)
     * and returns false at once, without waiting for the user's answer, so the calling scan start
     * is skipped. A rationale toast can be shown for each of the two permissions.
     */
    private fun checkBluetoothPermitAllowed(): Boolean {
        if (!Utils.isLocationBluePermission(this)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                23
            )
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                toastShow("location_permit_needed_for_ble")
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                toastShow("location_permit_needed_for_ble")
            }
            return false
        }
        return true
    }

    override fun onStop() {
        super.onStop()
        //停止扫描
        mBeaconsMgr?.stopScanning()
    }

    override fun onDestroy() {
        super.onDestroy()
        //清除设备列表
        mBeaconsMgr?.clearBeacons()
    }

    /**
     * Runs as a self-rescheduling one-second loop. Example: the first tick comes at 1 s and
     * scanning starts at 3 s. A beacon can be picked on ticks 7 to 10 if the list is non-empty. If
     * nothing is picked, tick 11 resets the counter, shows the no-beacon dialog and schedules
     * nothing more; only the dialog's Try Again resumes the loop.
     */
    fun startDetectingBeacons() {
        if (checkForBeacon) {
            if (!beaconFound) {
                beaconTimerValue++
                hideProgress()
                lookingForNearbyBeacon.text = "Looking for nearby beacon"
                if (beaconTimerValue > 10) {
                    beaconTimerValue = 0
                    showIosDialog("Hold the beacon up against the phone for at least 10 seconds until the icon turns green.")
                    hideProgress()
                    lookingForNearbyBeacon.text = ""
                } else {
                       if (beaconTimerValue>6 && mBeaconsArray.size > 0) {
                    beaconFound = true
                    centre_img.setBackgroundResource(R.layout.image_view_rounded_border_green)
                    lookingForNearbyBeacon.text = ""
                    beacon = mBeaconsArray[0]
                    val pref = getPref(this)
                    // The picked MAC is stored encoded under an encoded key before the connection
                    // attempt, so it is saved even if the connection later fails.
                    pref.mEditor.putString(
                        pref.encode("MAC_Address"),
                        pref.encode(beacon!!.getMac().toString())
                    )
                    pref.mEditor.commit()
                    intent.putExtra("KBEACON", beacon as Serializable)
                    showProgress()
                    // Connects with the password that mPrefMgr holds for this MAC and passes the
                    // current UTC seconds in the connection parameters. The outcome arrives in
                    // mBeaconConnEvtCallback.
                    mCurrentConnectingDevMac = beacon!!.getMac()
                    val connPara = KBConnPara()
                    connPara.utcTime = UTCTime.getUTCTimeSeconds()
                    val result = beacon!!.connectEnhanced(
                        mPrefMgr?.getSingleBeaconPassword(
                            mCurrentConnectingDevMac
                        ), 20000, connPara, mBeaconConnEvtCallback
                    )
                    if (!result) {
                        // The next tick looks for the beacon again
                        toastShow("Device is busy, please try again later")
                        hideProgress()
                        beaconFound = false
                    }
                }
                    // Reached on ticks 1 to 10, including the tick that picked a beacon. In that
                    // case the next tick sees beaconFound and stops the loop.
                    Handler().postDelayed({ startDetectingBeacons() }, 1000)
                }
             
            } else {
                // This branch schedules no further tick, which is what ends the polling while a
                // connection is in progress.
                beaconTimerValue = 0
            }
        }
    }

    /**
     * Resets the counter, the green indicator and the beacons seen so far, so the next tick starts
     * a fresh search among the beacons still in range.
     */
    fun restartDetectingBeacons() {
        mBeaconsDictory?.clear()
        mBeaconsArray.clear()
        beaconFound = false
        beaconTimerValue = 0
        centre_img.setBackgroundResource(R.layout.image_view_rounded_border)
        lookingForNearbyBeacon.text = "Looking for nearby beacon"
        // Clears the manager's list as well as the local copies, so the next scan callback builds
        // the list from beacons still in range.
        mBeaconsMgr?.clearBeacons()
        Handler().postDelayed({ startDetectingBeacons() }, 1000)
    }

    private fun checkBt() {
        // The enable-Bluetooth request is launched unless the adapter is there and on.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBtAdapter != null && mBtAdapter!!.isEnabled()) {
            return
        }
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE) 
        startActivityForResult(
            enableBtIntent,
            REQUEST_ENABLE_BT
        ) 
    }

    /**
     * Installed as the manager's delegate in onCreate. Its callbacks update mBeaconsArray, which
     * the detection ticks read.
     */
    var beaconMgrDeletate: KBeaconMgrDelegate = object : KBeaconMgrDelegate {
        override fun onBeaconDiscovered(beacons: Array<KBeacon>) {
            // Keyed by MAC, so a rediscovered beacon replaces its older entry. mBeaconsDictory is
            // cleared only when detection restarts, so the array holds every MAC seen since then.
            val beaconList = mBeaconsDictory!!
            for (beacon in beacons) {
                for (adv in beacon.allAdvPackets()) {
                    when (adv.getAdvType()) {
                        4 -> {
                            val aliBeaconAdv = adv as KBAdvPacketIBeacon
                        }
                        8 -> {
                            val eddyTlmAdv = adv as KBAdvPacketEddyTLM
                        }
                    }
                }
                val mac = beacon.getMac()
                beaconList[mac] = beacon
            }
            // If no beacon has been seen since the last reset, mBeaconsArray keeps its previous
            // contents.
            if (beaconList.size > 0) {
                mBeaconsArray.clear()
                mBeaconsArray.addAll(beaconList.values)
                if (mBeaconsArray.size > 1) {
                    // Strongest signal first: with RSSI values -40 and -70 the nearest, -40, is at
                    // index 0, which is the one startDetectingBeacons picks.
                    mBeaconsArray.sortByDescending { k -> k.getRssi() }
                }
            }
        }

        // Example: the first two failures raise the count to 1 and 2 silently. The third sees 2 ≥
        // 2 and shows "error time:2". The count is not reset here, so every later failure also
        // toasts.
        override fun onScanFailed(errorCode: Int) {
            if (mScanFailedContinueNum >= MAX_ERROR_SCAN_NUMBER) {
                toastShow("scan encount error, error time:$mScanFailedContinueNum")
            }
            mScanFailedContinueNum++
        }

        override fun onCentralBleStateChang(newState: Int) {

        }
    }

    /**
     * Needs a connected beacon whose common configuration reports beep support. It sends a "ring"
     * command with the ring time, ring type and LED on/off values below, and opens the consent
     * dialog only when the beacon acknowledges it. On failure it only shows the error code.
     */
    private fun ringDevice(mBeacon: KBeacon) {

        if (!mBeacon.isConnected()) {
            toastShow("Beacon not connected")
            return
        }
        val commonPara = mBeacon.getConfigruationByType(32) as KBCfgCommon
                if (!commonPara.isSupportBeep()){
                      toastShow("Device does not support ring feature")
                      return
                }
         val ringPara = HashMap<String, Any>()
         ringPara["msg"] = "ring"
         ringPara["ringTime"] = 10000
         ringPara["ringType"] =2
         ringPara["ledOn"] =200
         ringPara["ledOff"] =1800

        mBeacon.sendCommand(ringPara, object : ActionCallback {
            override fun onActionComplete(success: Boolean, error: KBException?) {
                if (success) {
                    askForUserConsent()
                } else {
                    toastShow("send command to beacon error:" + error?.errorCode)
                }
            }
        })

    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must answer. "Yes"
     * writes the configuration to the picked beacon. "No" disconnects it with disconnectedManually
     * set, so the callback shows no error and does not restart detection itself; this dialog
     * restarts detection 8 s later. If the beacon is no longer connected, "No" only closes the
     * dialog.
     */
    private fun askForUserConsent() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Device Connected")
        builder.setMessage("Please verify that your beacon device has flashed light (or created some sound)")

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> updateIBeaconPara(beacon!!)

                DialogInterface.BUTTON_NEGATIVE ->
                    if (beacon != null) {
                        if (beacon!!.getState() == KBeacon.STATE_CONNECTED) {
                            showProgress()
                            disconnectedManually = true
                            beacon!!.disconnect()
                            Handler().postDelayed({
                                restartDetectingBeacons()
                            }, 8000)
                        }

                    }
            }
        }

        builder.setPositiveButton("Yes, it has", dialogClickListener)
        builder.setNegativeButton("No", dialogClickListener)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * 修改已连接设备的iBeacon广播参数
     * @param mBeacon
     */
    fun updateIBeaconPara(mBeacon: KBeacon) {
        if (!mBeacon.isConnected()) { //检查设备是否已连接
            return
        }

        // Both configs are sent together in one modifyConfig call. The common part sets
        // advertising type 4 with a period of 100, and the iBeacon part sets a fixed UUID plus the
        // user's major and minor values.
        val commonPara = KBCfgCommon()
        val iBeacon = KBCfgIBeacon()
        try {
            commonPara.setAdvType(4)
            commonPara.setAdvPeriod(100f) //设置iBeacon广播周期
            //设置ibeacon uuid major minor等参数
            iBeacon.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0") //设置广播UUID
            // Example: with no stored login, userData is null, so the beacon gets major 777 and
            // minor 333.
            iBeacon.setMajorID(userData?.user?.majorBit ?: 777)
            iBeacon.setMinorID(userData?.user?.minorBit ?: 333)
        } catch (e: KBException) {
            toastShow("input data invalid")
            e.printStackTrace()
        }

        val paraList = ArrayList<KBCfgBase>(2)
        paraList.add(commonPara)
        paraList.add(iBeacon)

        showProgress()
        // On success, two one-second steps follow. First, the beacon is disconnected with
        // disconnectedManually set, so no error toast appears. Then the config flag "true" is
        // stored, Main2Activity opens, and finishAffinity closes this activity and those beneath
        // it in the task.
        mBeacon.modifyConfig(paraList, object : ActionCallback {
            override fun onActionComplete(success: Boolean, error: KBException?) {
                if (success) {
                    Handler().postDelayed({
                        if (beacon != null) {
                            if (beacon!!.getState() == KBeacon.STATE_CONNECTED) {
                                disconnectedManually = true
                                beacon!!.disconnect()
                            }
                        }
                        Handler().postDelayed({
                            hideProgress()
                            toastShow("Device configured successfully")
                            val pref = getPref(this@BeaconConfigurationActivity)
                            pref.mEditor.putString(
                                pref.encode(Constant.config),
                                pref.encode(true.toString())
                            )
                            pref.mEditor.commit()
                            openA(Main2Activity::class)
                            finishAffinity()
                        }, 1000)
                    }, 1000)
                } else {
                    // The disconnect ends this attempt, and detection starts again
                    hideProgress()
                    toastShow("config failed for error:" + error?.errorCode)
                    mBeacon.disconnect()
                }
            }
        })

    }

    /**
     * Builds a nearby-trigger config with alarm distance 13, advertising TX power -20 and trigger
     * type 4. It sets trigger action 8 only when no action is present. Setter failures propagate
     * to the caller as KBException. On success it runs the same disconnect, store and navigate
     * sequence as updateIBeaconPara. On failure it only shows the error code.
     */
    @Throws(KBException::class)
    fun updateDeviceAlarmDistance(mBeacon: KBeacon) {
        val trigCfg = KBCfgNearbyTrigger();
        trigCfg.setNbAlmDistance(13)
        trigCfg.setNbAdvTxPower(-20)
        if (trigCfg.getTriggerAction()== null){
                trigCfg.setTriggerAction(8)
        }
        trigCfg.setTriggerType(4);
        mBeacon.modifyTrigger(trigCfg, object : ActionCallback {

            override fun onActionComplete(success: Boolean, error: KBException?) {
                if (success) {
                    Handler().postDelayed({
                        if (beacon != null) {
                            if (beacon!!.getState() == KBeacon.STATE_CONNECTED) {
                                disconnectedManually = true
                                beacon!!.disconnect()
                            }
                        }
                      
                        Handler().postDelayed({
                            toastShow("config data to beacon success")
                            val pref = getPref(this@BeaconConfigurationActivity)
                            pref.mEditor.putString(
                                pref.encode(Constant.config),
                                pref.encode(true.toString())
                            )
                            pref.mEditor.commit()
                            openA(Main2Activity::class)
                            finishAffinity()
                        }, 1000)
                    }, 1000)

                } else {
                    toastShow("Configuration error while setting alarm distance :" + error?.errorCode)
                }
            }
        })
    }

    /**
     * Drives the flow after connectEnhanced. On connect, the ring step follows. On a disconnect
     * not started by this class, an error toast is shown and detection restarts.
     */
    private val mBeaconConnEvtCallback: ConnStateDelegate =
        object : ConnStateDelegate {
            override fun onConnStateChange(beacon: KBeacon, state: Int, nReason: Int) {
                val beaconMac = beacon.getMac()
                if (mCurrentConnectingDevMac == null || mCurrentConnectingDevMac != beaconMac) { // ignore devices other than the one being connected
                    hideProgress()
                    return
                }
                when (state) {
                    KBeacon.STATE_DISCONNECTED -> {
                        hideProgress()
                        // Disconnects started by this class set disconnectedManually first, so
                        // they show no error toast; the flag holds for that one disconnect. Any
                        // other disconnect ends the attempt and detection starts again.
                        if (!disconnectedManually) {
                            if (nReason == 6) {
                                toastShow("password error")
                            } else if (nReason == 1) {
                                toastShow("connection timeout")
                            }
                            else {
                                toastShow("connection other error, reason:$nReason")
                            }
                            Handler().postDelayed({ restartDetectingBeacons() }, 1000)
                        }
                        disconnectedManually = false
                    }
                    KBeacon.STATE_CONNECTING -> toastShow("Device start connecting")
                    KBeacon.STATE_DISCONNECTING -> toastShow("Device start disconnecting")
                    KBeacon.STATE_CONNECTED -> {
                        hideProgress()
                        toastShow("Device has connected")
                        // After a one-second pause, the beacon reported by this callback is rung,
                        // which leads to the consent dialog.
                        Handler().postDelayed({ ringDevice(beacon) }, 1000)
                    }
                }
            }
        }

    /**
     * Reuses the logout dialog layout and relabels its buttons for the no-beacon case. The tick
     * counter was already reset before this is shown.
     */
    fun showIosDialog(msg: String) {
        val d = Dialog(this@BeaconConfigurationActivity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setCancelable(false)
        d.setContentView(R.layout.logout_dialog)
        d.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val text1 = d.findViewById<TextView>(R.id.ios_text_logout)
        text1.text = msg
        val logoutLabel = d.findViewById<TextView>(R.id.label_logout)
        logoutLabel.text = "No Beacon detected"
        val ios_cancel = d.findViewById<TextView>(R.id.ios_cancel)
        ios_cancel.text = "Try Again"
        val ios_logout = d.findViewById<TextView>(R.id.ios_logout)
        ios_logout.text = "Close"
        // Try Again clears the manager's list, but mBeaconsDictory and mBeaconsArray stay as they
        // are, and the loop resumes counting from 0.
        d.findViewById<View>(R.id.ios_cancel).setOnClickListener {
            d.dismiss()
            mBeaconsMgr?.clearBeacons()
            Handler().postDelayed({ startDetectingBeacons() }, 1000)
        }
        // Close performs the same shutdown as the back button and the close button.
        d.findViewById<View>(R.id.ios_logout).setOnClickListener {
            d.dismiss()
            checkForBeacon = false
            //Stop scanning before closing activity 
            mBeaconsMgr?.stopScanning()
            finish()
        }
        d.show()
    }

    /**
     * super.onBackPressed is not called; the flag is cleared and scanning stopped before finish,
     * so pending delayed steps do nothing.
     */
    override fun onBackPressed() {
        checkForBeacon = false
        //Stop scanning before closing activity 
        mBeaconsMgr?.stopScanning()
        finish()

    }

}
