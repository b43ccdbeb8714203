/*
 * Lets a signed-in user pick a nearby BLE beacon by its MAC address, connect to it and set it up,
 * then report that MAC to the server. onCreate restores the stored user and starts scanning. The
 * manager delegate adds each newly seen beacon to finalBeaconsArray and macList, and the config
 * button matches the typed or scanned MAC against that list before connecting. From there the
 * connection callback drives a chain of steps: set the password, ring the device, ask the user to
 * confirm, write iBeacon parameters, disconnect, call the update API, store the config flag and
 * open Main2Activity. These steps share selectedBeacon, mCurrentConnectingDevMac and
 * disconnectedManually, and the flag must be set before any disconnect this screen starts.
 */
package com.fenlara.app.activities

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.fenlara.app.R
import com.fenlara.app.apiServices.RetroUtils
import com.fenlara.app.app.getPref
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.model.request.UpdateMACaddressRequest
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
import com.kbeacon.kbeaconlib.KBeaconsMgr
import com.kbeacon.kbeaconlib.UTCTime

import gurtek.mrgurtekbase.KotlinBaseActivity

import io.paperdb.Paper

import java.io.Serializable
import java.util.regex.Pattern

/**
 * Screen that ties the scanned beacon list to the MAC entered in the qr_code field. All beacon and
 * connection state is held in instance fields, so a recreated activity starts with empty lists and
 * must scan again.
 */
class ConfigActivity : KotlinBaseActivity() {

    internal  val TAG = "ConfigActivity"
    private var mPrefMgr: SharePreferenceMgr? = null
    /**
     * Counts disconnects with reason 6. The first one retries through tryToReconnect. The second
     * shows the password dialog and resets the count to 0, so a third failure starts the cycle
     * again.
     */
    var numberOfConnectionFailedAttempts = 0
    /**
     * Compared before mScanFailedContinueNum is incremented. The first two scan failures (counter
     * 0 and 1) stay silent, and the third failure, with the counter at 2, shows the toast.
     */
    private val MAX_ERROR_SCAN_NUMBER = 2
    /**
     * Every discovery callback appends the whole dictionary here. The list is only a staging area
     * that the loop reads to find MACs not yet in macList.
     */
    private var mBeaconsArray = ArrayList<KBeacon>()
    /**
     * Holds one beacon per distinct MAC, in first-seen order. connectToBeacon searches this list,
     * so only beacons discovered before the config button is pressed can be selected.
     */
    private var finalBeaconsArray = ArrayList<KBeacon>()
    /**
     * Holds MAC strings in the same order as finalBeaconsArray. It is used for the membership
     * checks in discovery and in connectToBeacon.
     */
    private var macList = ArrayList<String>()
    /**
     * Set just before connectEnhanced. The connection callback drops events from any other MAC,
     * and updateMACaddressCall sends this value as device_mac.
     */
    internal var mCurrentConnectingDevMac: String? = null
    /**
     * Keyed by MAC, so repeated advertisements from one beacon replace its entry instead of adding
     * another.
     */
    private var mBeaconsDictory: HashMap<String, KBeacon>? = null
    private var mBeaconsMgr: KBeaconsMgr? = null
    private var mBtAdapter: BluetoothAdapter? = null
    private val REQUEST_ENABLE_BT = 8
    private var mScanFailedContinueNum = 0
    /**
     * Set to true just before each disconnect this screen starts. The STATE_DISCONNECTED branch
     * then skips the retry and password handling and sets it back to false.
     */
    var disconnectedManually :Boolean = false
    /**
     * Mirrors the qr_code text. The watcher updates it only when every colon-separated group is at
     * most two characters long.
     */
    var qrText :String= ""
    /**
     * Set to 1 by the key listener when the delete key is pressed. The next qualifying text change
     * resets it to 0 without inserting a colon, so deleting back over a separator does not
     * immediately re-add it.
     */
    var keyDel = 0
    var userData: LoginResponse? = null

    val DEFAULT_PASSWORD = "0000000000000000"
    /**
     * Used as the password for the first connection attempt. updateDevicePassword and
     * updateIBeaconPara also write it to the beacon as its password.
     */
    val defaultBeaconPassword = "BEACON_PASSWORD"
    /**
     * Chosen in connectToBeacon. The connect, password, ring, consent and iBeacon steps all work
     * on this same instance.
     */
    var selectedBeacon: KBeacon? = null

    companion object {
        /**
         * Lets onRequestPermissionsResult tell the camera request apart from the location request,
         * which uses code 23.
         */
        private const val REQUEST_CAMERA_PERMISSION = 201
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // Runs before the layout is set. The enable-Bluetooth prompt can appear while the rest of
        // onCreate continues.
        checkBt()
        setContentView(R.layout.activity_config)
        // Used only in tryToReconnect, where it supplies the per-MAC stored password.
        mPrefMgr = SharePreferenceMgr.shareInstance(application)
        // The preference helper encodes both keys and values. Reads therefore look up the encoded
        // key and decode the stored value.
        val pref = getPref(this)
        // "default" marks a missing entry. userJson then stays empty, Gson parses an empty string
        // to null, and every later userData access is null-safe.
        val storedUser = pref.mSharedPreferences.getString(pref.encode(Constant.userData), "default")
        var userJson = ""
        if (storedUser != "default") {
            userJson = pref.decode(storedUser!!)
        }
        userData= Gson().fromJson(userJson,LoginResponse::class.java)

        mBeaconsDictory = HashMap(50)
        mBeaconsMgr = KBeaconsMgr.sharedBeaconManager(this)
        // Returning here skips all listener setup and the delayed scan, so no button on the screen
        // responds.
        if (mBeaconsMgr == null) {
            toastShow("Make sure the phone supports BLE funtion")
            return
        }
        // The delegate must be attached before handleStartScan calls startScanning, or discoveries
        // would not reach macList.
        mBeaconsMgr!!.delegate = beaconMgrDeletate
        mBeaconsMgr!!.setScanMode(1)
        mBeaconsMgr!!.setScanMinRssiFilter(-100)
        // The greeting is filled only when a stored user with an internalId exists.
        userData?.user?.internalId?.let {
            val welcomeText = findViewById<TextView>(R.id.welcome_text)
            welcomeText.text = "Welcome $it"
        }

        val bar_code = findViewById<AppCompatButton>(R.id.barCode)
        bar_code.setOnClickListener {
            // Request code 666 is matched in onActivityResult, which writes the returned code into
            // qr_code.
            startActivityForResult(Intent(this, ScannedBarcodeActivity::class.java), 666)
        }

        val logout = findViewById<AppCompatImageView>(R.id.logout_btn_config)
        logout.setOnClickListener {
            // In this dialog the ios_cancel view performs the logout, and ios_logout only
            // dismisses the dialog.
            showIosDialog("Are you sure you want to logout?")
        }


        val scanedText = findViewById<AppCompatEditText>(R.id.qr_code)
        // Auto-formats a typed MAC by adding a colon after every two characters. For example, "AB"
        // has length 2 and (2+1)%3 is 0, so it becomes "AB:". "AB:CD" has length 5 and 6%3 is 0,
        // so it becomes "AB:CD:". At "AA:BB:CC:DD:EE:FF" the length is 17, but there are already 6
        // groups (more than 5), so no colon is added.
        scanedText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only auto-insert ":" while every group has at most two characters
                var macText =  findViewById<AppCompatEditText>(R.id.qr_code).text.toString()
                // If any group grows past two characters, for example after a paste without
                // separators, the watcher stops changing the text and stops updating qrText.
                var groups =macText.split(":")
                var shortest = true
                for(group in groups){
                    if(group.length > 2){
                        shortest = false
                    }
                }
                if(shortest) {
                    // Each qualifying change installs a new key listener. setOnKeyListener
                    // replaces the previous one, so only one listener is ever attached.
                    findViewById<AppCompatEditText>(R.id.qr_code).setOnKeyListener(object : View.OnKeyListener {
                        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                            if (keyCode == KeyEvent.KEYCODE_DEL)
                                keyDel = 1
                            return false
                        }
                    })
                    if (keyDel == 0) {
                        // A colon is due when the length is 2, 5, 8, 11 or 14, which is when the
                        // current group has just reached two characters.
                        if ((findViewById<AppCompatEditText>(R.id.qr_code).text!!.length + 1) % 3 == 0) {
                            if (findViewById<AppCompatEditText>(R.id.qr_code).text.toString()
                                    .split(":").size <= 5
                            ) {
                                // setText runs this watcher again. The nested call sees a length
                                // whose value plus 1 is not a multiple of 3, so it adds nothing
                                // more.
                                findViewById<AppCompatEditText>(R.id.qr_code).setText(findViewById<AppCompatEditText>(R.id.qr_code).text.toString() + ":")
                                // Moves the caret to the end, because setText would otherwise
                                // leave it at the start, before the new colon.
                                findViewById<AppCompatEditText>(R.id.qr_code).setSelection(
                                    findViewById<AppCompatEditText>(
                                        R.id.qr_code
                                    ).text!!.length
                                )
                            }
                        }
                        qrText = findViewById<AppCompatEditText>(R.id.qr_code).text.toString()
                    } else {
                        qrText = findViewById<AppCompatEditText>(R.id.qr_code).text.toString()
                        keyDel = 0
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}

        })

        val configScreenDrawer = findViewById<AppCompatImageView>(R.id.settings)
        // Leaves the config flow for Main2Activity and finishes this screen.
        configScreenDrawer.setOnClickListener {
            val i = Intent(this, Main2Activity::class.java)
            startActivity(i)
            finish()

        }

        val config = findViewById<AppCompatButton>(R.id.config)
        config.setOnClickListener {

            // Entering a MAC always leads to connectToBeacon. An already-connected beacon is first
            // disconnected, with disconnectedManually set so that the disconnect skips retries,
            // and the connect then runs after a delay.
            if (!findViewById<AppCompatEditText>(R.id.qr_code).text.isNullOrEmpty()) {
                if (selectedBeacon != null){
                    if (selectedBeacon!!.getState() == KBeacon.STATE_CONNECTED) {
                        showProgress()
                        disconnectedManually = true
                        selectedBeacon!!.disconnect()
                        // The 8000 ms wait lets the disconnect finish before a new connection
                        // attempt starts on the same beacon.
                        Handler().postDelayed({
                            showProgress()
                            connectToBeacon()
                        }, 8000)
                    }else{
                        showProgress()
                        connectToBeacon()
                    }
                }else{
                    showProgress()
                    connectToBeacon()
                }

            } else {
                toastShow("Please enter qr code")
            }
        }
        // Scanning starts one second after creation. onRestart does the same when the screen
        // returns from the background.
        Handler().postDelayed({ handleStartScan() }, 1000)

        // Overwrites the stored upload timestamp entry with an encoded blank value each time this
        // screen is created.
        val pref1 = getPref(this)
        pref1.encode("lastDataUploadedDateTimeString").also {
            pref1.encode("").let { it1 ->
                pref1.mEditor.putString(it, it1)
                pref1.mEditor.commit()
            }
        }

    }

    override fun onRestart() {
        super.onRestart()
        Handler().postDelayed({ handleStartScan() }, 1000)
    }

     /**
      * Matches the qr_code text against the discovered MACs by exact, case-sensitive string
      * comparison. The text must be in the same colon form the scanner reports, such as
      * "AA:BB:CC:DD:EE:FF".
      */
     internal fun connectToBeacon() {
        // An empty list, meaning nothing has been discovered yet, gives the same message as an
        // unknown MAC.
        if (macList.size != 0) {
            if (macList.contains(findViewById<AppCompatEditText>(R.id.qr_code).text.toString())) {
                selectedBeacon = null
                // Pick the scanned beacon whose MAC matches the entered code
                for (each in finalBeaconsArray) {
                    if (each.mac == findViewById<AppCompatEditText>(R.id.qr_code).text.toString()) {
                        selectedBeacon = each
                        break
                    }
                }
                // The selected MAC is saved under the "MAC_Address" key before the connection is
                // attempted.
                val pref = getPref(this)
                pref.encode("MAC_Address").also {
                    pref.encode(selectedBeacon!!.mac.toString()).let { it1 ->
                        pref.mEditor.putString(it, it1)
                        pref.mEditor.commit()
                    }
                }
                if (selectedBeacon != null) {
                    // Attaches the beacon as a Serializable extra on this activity's own intent.
                    getIntent().putExtra("KBEACON", selectedBeacon as Serializable)
                    mCurrentConnectingDevMac = selectedBeacon!!.getMac()
                    val passwd = defaultBeaconPassword
                    val connPara = KBConnPara()
                    connPara.utcTime = UTCTime.getUTCTimeSeconds()
                    // Uses a 20 * 1000 = 20000 timeout value. A false return means the attempt did
                    // not start; otherwise, progress and the next steps come through
                    // mBeaconConnEvtCallback.
                    if (!selectedBeacon!!.connectEnhanced(
                            passwd,
                            20 * 1000,
                            connPara,
                            mBeaconConnEvtCallback
                        )
                    ) toastShow("Device is busy, please try again later")
                } else {
                    hideProgress()
                    toastShow("Beacon is null")
                }
            } else {
                hideProgress()
                toastShow("No Beacon Found with that Mac address")
            }
        } else {
            hideProgress()
            toastShow("No Beacon Found with that Mac address")
        }
    }

    private fun checkBt() {
        // The enable-Bluetooth request starts when there is no adapter or it is off. This runs
        // before setContentView.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBtAdapter == null || !mBtAdapter!!.isEnabled) {
            val btIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(btIntent, REQUEST_ENABLE_BT)
        }
    }

     /**
      * Used after the first reason-6 disconnect. Unlike the first attempt, it takes the password
      * that SharePreferenceMgr stores for mCurrentConnectingDevMac, not defaultBeaconPassword.
      */
     internal fun tryToReconnect() {
        val passwd = mPrefMgr?.getSingleBeaconPassword(mCurrentConnectingDevMac)
        val connPara = KBConnPara()
        connPara.utcTime = UTCTime.getUTCTimeSeconds()
        if (!selectedBeacon!!.connectEnhanced(passwd, 20 * 1000, connPara, mBeaconConnEvtCallback))
            toastShow("Device is busy, please try again later")
    }

    /**
     * Receives every state change from connectEnhanced calls made in this file. Events whose MAC
     * differs from mCurrentConnectingDevMac, or that arrive when no connection is in progress,
     * only hide the progress indicator.
     */
    private val mBeaconConnEvtCallback: KBeacon.ConnStateDelegate = object : KBeacon.ConnStateDelegate {
        override fun onConnStateChange(beacon: KBeacon?, state: Int, nReason: Int) {
            val beaconMac: String? = beacon?.mac

            if (mCurrentConnectingDevMac == null || mCurrentConnectingDevMac != beaconMac) {
                hideProgress()
                return
            }

            when (state) {
                KBeacon.STATE_CONNECTING -> {
                    toastShow("Device start connecting")
                    Log.v(TAG, "device start connecting")
                }
                KBeacon.STATE_CONNECTED -> {
                    hideProgress()
                    toastShow("Device has connected")
                    Log.v(TAG, "device has connected")

                    //update beacon password for 1st time
                    Handler().postDelayed({
                        // Waits one second after connecting, then rewrites the password. This
                        // starts the password, ring, consent and iBeacon chain.
                        updateDevicePassword(selectedBeacon!!)
                    },1000)
                }
                KBeacon.STATE_DISCONNECTING -> {
                    toastShow("Device start disconnecting")
                    Log.v(TAG, "device start disconnecting")
                }
                KBeacon.STATE_DISCONNECTED -> {
                    hideProgress()
                    // Disconnects started by this screen set disconnectedManually, so they skip
                    // the retry and password handling; the flag holds for that one disconnect.
                    if(!disconnectedManually){

                        // Reason 6 is the case counted toward the password dialog, and reason 1
                        // shows the timeout toast. Any other reason only logs.
                        if (nReason == 6) {
                            numberOfConnectionFailedAttempts ++
                            if(numberOfConnectionFailedAttempts > 1){
                                showPasswordInputDlg()
                                numberOfConnectionFailedAttempts = 0
                            }else {
                                showProgress()
                                tryToReconnect()
                            }
                        } else if (nReason == 1) {
                            toastShow("connection timeout")
                        }
                    }
                    // Cleared after every disconnect event, so a manual disconnect suppresses
                    // retry handling only once.
                    disconnectedManually = false

                    Log.e(TAG, "device has disconnected:$nReason")
                }
            }
        }
    }

     /**
      * Sends the beacon a single common config carrying defaultBeaconPassword. On success it waits
      * one second and rings the beacon; on failure it shows the error code. It returns silently if
      * the beacon is not connected.
      */
     internal fun updateDevicePassword(mBeacon : KBeacon) {
        //only connected device support modify config
        if (!mBeacon.isConnected()) {
            return
        }

        //config common parameters
        val configCommon = KBCfgCommon()
        try {
            configCommon.setPassword(defaultBeaconPassword)
        }
        catch (e: KBException) {
            toastShow("input data invalid")
            e.printStackTrace()
        }
        // Config objects go to the beacon in one modifyConfig call, and its callback reports
        // success or failure for the whole list.
        val configList = ArrayList<KBCfgBase?>(1)
        configList.add(configCommon)

        showProgress()
        mBeacon.modifyConfig(configList, object : KBeacon.ActionCallback {
                override fun onActionComplete(success: Boolean, e: KBException?) {
                    if (success) {
                        Handler().postDelayed({
                            hideProgress()
                            ringDevice(selectedBeacon!!)

                        },1000)


                    } else {
                        hideProgress()
                        toastShow("config failed for error:" + e!!.errorCode)
                    }
                }
            })

    }

     /**
      * Asks for a beacon password after repeated reason-6 disconnects. The dialog cannot be
      * dismissed by back or by tapping outside, so only OK or Cancel closes it.
      */
     internal fun showPasswordInputDlg() {
        //input new password
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Auth failed")
        builder.setMessage("Please enter beacon password or contact your site administrator")
        val editText = EditText(this)
        builder.setView(editText)

        val dlgBtMonitor =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE ->
                    {

                        // The trim removes every character up to and including space, which covers
                        // spaces and control characters at both ends.
                        val passwdText: String = editText.text.toString().trim { it <= ' ' }
                        // The valid length is 8 to 16 inclusive. For example, "abc" (3 characters)
                        // shows the toast and opens a fresh dialog, while a 10-character password
                        // starts a new connection with that value.
                        if (passwdText.length < 8 || passwdText.length > 16){
                            toastShow("Password should be of 8~16 characters")
                            showPasswordInputDlg()
                        }else {
                            showProgress()
                            val connPara = KBConnPara()
                            connPara.utcTime = UTCTime.getUTCTimeSeconds()

                            if (!selectedBeacon!!.connectEnhanced(
                                    passwdText,
                                    20 * 1000,
                                    connPara,
                                    mBeaconConnEvtCallback
                                )
                            )
                                toastShow("Device is busy, please try again later")
                        }
                    }
                    // Cancel ends the flow. The beacon stays disconnected and the failure counter
                    // has already been reset.
                    DialogInterface.BUTTON_NEGATIVE -> {}
                }
            }
        builder.setPositiveButton("OK", dlgBtMonitor)
        builder.setNegativeButton("Cancel", dlgBtMonitor)

        //display AlertDialogBuilder
        val  passwordShowDlg: AlertDialog = builder.create()
        passwordShowDlg.setCancelable(false)
        passwordShowDlg.setCanceledOnTouchOutside(false)
        passwordShowDlg.show()
    }

    /**
     * Makes the connected beacon beep or flash so the user can confirm it is the right device. It
     * first checks that the beacon's common config reports beep support.
     */
    internal fun ringDevice(mBeacon: KBeacon) {
        //only connected device support modify config
        if (!mBeacon.isConnected()) {
            toastShow("Beacon not connected")
            return
        }

        // The result is cast to KBCfgCommon before isSupportBeep is checked.
        val configBase = mBeacon.getConfigruationByType(32)
        val configCommon = configBase as KBCfgCommon
        if (!configCommon.isSupportBeep()) {
            toastShow("Device does not support ring feature")
            return
        }

        val para = HashMap<String, Any>()
        para["msg"] = "ring"
        // ringTime is 10 * 1000 = 10000. The other values are passed to the beacon as given.
        para["ringTime"] = 10 * 1000
        para["ringType"] = 2
        para["ledOn"] = 200
        para["ledOff"] = 1800

        mBeacon.sendCommand(para, object : KBeacon.ActionCallback {
            override fun onActionComplete(success: Boolean, e: KBException?) {
                if (success)
                    // Only a successful ring command leads to the consent dialog. A failure leaves
                    // the beacon connected and shows the error code.
                    askForUserConsent()
                else
                    toastShow("send command to beacon error:" + e!!.errorCode)
            }
        })
    }

    /**
     * Asks the user to confirm the beacon reacted. "Yes" continues to updateIBeaconPara; "No"
     * disconnects with disconnectedManually set, so no retry or password dialog follows.
     */
    private fun askForUserConsent() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Device Connected")
        builder.setMessage("Please verify that your beacon device has flashed light (or created some sound)")

        val dlgBtMonitor =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> updateIBeaconPara(selectedBeacon!!)

                    DialogInterface.BUTTON_NEGATIVE -> {
                        //disconnect device
                        if (selectedBeacon != null){
                            if (selectedBeacon!!.getState() == KBeacon.STATE_CONNECTED) {
                                showProgress()
                                disconnectedManually = true
                                selectedBeacon!!.disconnect()
                            }
                        }
                    }
                }
            }
        builder.setPositiveButton("Yes, it has", dlgBtMonitor)
        builder.setNegativeButton("No", dlgBtMonitor)
        //display AlertDialogBuilder
        val alert: AlertDialog = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    /**
     * Starts BLE scanning once location permission is present. Without it,
     * checkBluetoothPermitAllowed shows its dialog and the scan is retried from
     * onRequestPermissionsResult.
     */
    private fun handleStartScan() {
        if (!checkBluetoothPermitAllowed()) {
            toastShow("BLE scanning need location permission")
            return
        }else {
            val result = mBeaconsMgr!!.startScanning()
            // The camera permission is requested after scanning starts, and again every time this
            // runs while it is not granted.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(Manifest.permission.CAMERA),
                    ConfigActivity.REQUEST_CAMERA_PERMISSION
                )
            }

            // Result codes are reported through the toasts shown here: 0 logs success, and 1, 2
            // and any other value show their messages.
            if (result == 2) {
                toastShow("BLE function is not enable")
            } else if (result == 1) {
                toastShow("BLE scanning has no location permission")
            } else if (result == 0) {
                Log.v(TAG, "start scan success")
            } else {
                toastShow("BLE scanning unknown error")
            }
         }

    }


    /**
     * Returns true when Utils reports the needed permission. Otherwise it shows a non-cancelable
     * explanation and returns false; its Okay button requests coarse and fine location with
     * request code 23.
     */
    private fun checkBluetoothPermitAllowed():Boolean
    {

        if (!Utils.isLocationBluePermission(this)) {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle("Location Permission")
            builder.setMessage("This app collects location data to enable only Bluetooth scanning of nearby devices even when the app is closed or not in use.")

            val alertDialogClickLsn =
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // Here we ask for location permission
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ),
                                23
                            )

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            ) {
                                toastShow("location_permit_needed_for_ble")
                            }
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            ) {
                                toastShow("location_permit_needed_for_ble")
                            }
                        }
                    }
                }

            builder.setPositiveButton("Okay", alertDialogClickLsn)

            val  passwordShowDlg: android.app.AlertDialog = builder.create()
            passwordShowDlg.setCancelable(false)
            passwordShowDlg.setCanceledOnTouchOutside(false)
            passwordShowDlg.show()
            return false
        }
        return true
    }

    /**
     * Every request code lands here. The camera request's result is left alone, since scanning
     * already started before it was asked; for the others the fine-location grant decides whether
     * scanning restarts or the settings dialog opens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) return
        // Reads the current fine-location state instead of grantResults. Any non-camera request
        // code, including 23, restarts scanning once fine location is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            handleStartScan()
        } else {
            // Let the user go to the settings and enable location permission for the app
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle("Location Permission")
            builder.setMessage("This app collects location data to enable only Bluetooth scanning of nearby devices even when the app is closed or not in use.\nPlease go to App Settings -> Permissions and allow for Location permission.")

            val alertDialogClickLsn =
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // Opens this app's system details page, where the user can grant
                            // location permission by hand.
                            val i = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)
                            )
                            startActivity(i)
                        }
                    }
                }

            builder.setPositiveButton("Go to App Settings", alertDialogClickLsn)

            val  passwordShowDlg: android.app.AlertDialog = builder.create()
            passwordShowDlg.setCancelable(false)
            passwordShowDlg.setCanceledOnTouchOutside(false)
            passwordShowDlg.show()
        }
    }

    override fun onStop() {
        super.onStop()
        //stop scan if application close
        mBeaconsMgr?.stopScanning()
    }

    override fun onDestroy() {
        super.onDestroy()
        //reset all resource for BeaconManager
        mBeaconsMgr?.clearBeacons()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 666 is the request code used for ScannedBarcodeActivity. The "qr" extra is grouped into
        // pairs, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF", as a typed MAC does. An
        // odd-length value leaves its last character ungrouped.
        if (requestCode == 666 && data != null) {
            findViewById<AppCompatEditText>(R.id.qr_code).setText(data.getStringExtra("qr")
                ?.let { addAnyCharacter(it, ":", 2).removeSuffix(":") })
        }
    }
    /**
     * Receives scan results from the beacon manager and turns them into the deduplicated lists
     * that connectToBeacon searches.
     */
    var beaconMgrDeletate: KBeaconsMgr.KBeaconMgrDelegate = object : KBeaconsMgr.KBeaconMgrDelegate {
        override fun onBeaconDiscovered(beacons: Array<KBeacon>) {
            for (beacon in beacons) {
                for (advPkt in beacon.allAdvPackets()) {
                    // Type 4 packets are cast to the iBeacon packet class and otherwise left
                    // unused. Type 8 packets are cast to the TLM class and their battery,
                    // temperature and advertisement count are logged.
                    when (advPkt.advType) {
                        4 -> {
                            val iBeaconAdv = advPkt as KBAdvPacketIBeacon
                        }
                        8 -> {
                            val eddyTlm = advPkt as KBAdvPacketEddyTLM
                            Log.v(TAG, "TLM battery:" + eddyTlm.getBatteryLevel())
                            Log.v(TAG, "TLM Temperature:" + eddyTlm.temperature)
                            Log.v(TAG, "TLM adv count:" + eddyTlm.advCount)
                        }
                    }
                }
                // Assumes each discovered beacon has a MAC. Keying by it means later packets from
                // the same device update a single entry.
                mBeaconsDictory!![beacon.mac!!] = beacon
            }

            //show all beacon in array
            if (mBeaconsDictory!!.size > 0) {
                mBeaconsArray.addAll(mBeaconsDictory!!.values)
                val len = mBeaconsArray.size
                var i = 0
                while (i < len) {
                    if (!macList.contains(mBeaconsArray[i].mac)) {
                        // Shows each newly seen MAC once, the first time it passes the dedup
                        // check.
                        toastShow(mBeaconsArray[i].mac)
                        finalBeaconsArray.add(mBeaconsArray[i])
                        macList.add(mBeaconsArray[i].mac!!)
                    }
                    i++
                }

            }
        }

        override fun onCentralBleStateChang(nNewState: Int) {
            // State 1 is logged as power off and state 0 as power on. Other values are ignored.
            if (nNewState == 1) {
                Log.e(TAG, "BLE function is power off")
            } else if (nNewState == 0) {
                Log.e(TAG, "BLE function is power on")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // mScanFailedContinueNum is only incremented here; nothing in this file resets it.
            if (mScanFailedContinueNum >= MAX_ERROR_SCAN_NUMBER) {
                toastShow("scan encount error, error time:$mScanFailedContinueNum")
            }
            mScanFailedContinueNum++
        }
    }

    /**
     * Sends the user's internalId, minorBit and the configured MAC to the server. Kotlin's
     * toString on a null value gives the text "null", so missing fields are sent as that string.
     */
    internal fun updateMACaddressCall(){
        var user = UpdateMACaddressRequest.User().apply {
            this.id = userData?.user?.internalId.toString()
            this.minorBit = userData?.user?.minorBit.toString()
            this.device_mac = mCurrentConnectingDevMac.toString()
        }
        val request = UpdateMACaddressRequest().apply {
            this.user = user
        }
        showProgress()
        // The first lambda handles success and the second handles failure. Both hide the progress
        // indicator shown just before the call.
        RetroUtils.updateApi(request, {

            hideProgress()
            toastShow("Device configured successfully")
            val pref = getPref(this)
            // The config flag is stored as the encoded text "true". Logout writes "false" under
            // the same key.
            pref.encode(Constant.config).also{
                pref.encode(true.toString()).let { it1 ->
                    pref.mEditor.putString(it, it1)
                    pref.mEditor.commit()
                }

            }


            val intent = Intent(this,Main2Activity::class.java)
            intent.putExtra("fromConfigScreen",true)
            startActivity(intent)
            // finishAffinity closes this activity and those below it in the task, so back does not
            // return to the config flow.
            finishAffinity()



        }, {
            hideProgress()
            toastShow("Error in updating device MAC_address to Server")
        })
    }
    /**
     * Writes the final advertising setup in one modifyConfig call: common settings for
     * advertisement type, period and password, plus iBeacon UUID, major and minor. Missing user
     * values fall back to major 777 and minor 333.
     */
    fun updateIBeaconPara(mBeacon :KBeacon) {
        //only connected device support modify config
        if (!mBeacon.isConnected()) {
            return
        }
        //config common parameters
        val configCommon = KBCfgCommon()
        val iBeaconCfg = KBCfgIBeacon()

        try {
            configCommon.setAdvType(4) //use IBeacon
            configCommon.setAdvPeriod(100f) //adv interval 100ms
            configCommon.setPassword(defaultBeaconPassword) //set password
            iBeaconCfg.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")
            iBeaconCfg.setMajorID(userData?.user?.majorBit ?: 777)
            iBeaconCfg.setMinorID(userData?.user?.minorBit ?: 333)

        } catch (e: KBException) {
            toastShow("input data invalid")
            e.printStackTrace()
        }
        val configList = ArrayList<KBCfgBase?>(2)
        configList.add(configCommon)
        configList.add(iBeaconCfg)

        showProgress()
        // On success, waits one second and disconnects with disconnectedManually set. After
        // another second it calls the update API, about two seconds after the config succeeded. On
        // failure it hides progress and shows the error code.
        mBeacon.modifyConfig(configList, object : KBeacon.ActionCallback {
            override fun onActionComplete(success: Boolean, e: KBException?) {
                if (success) {
                    Handler().postDelayed({
                        if (selectedBeacon != null){
                            if (selectedBeacon!!.getState() == KBeacon.STATE_CONNECTED) {

                                disconnectedManually = true // Disconnect manual !
                                selectedBeacon!!.disconnect()
                            }
                        }
                        Handler().postDelayed({
                            updateMACaddressCall()

                        },1000)
                    }, 1000)
                } else {
                    hideProgress()
                    toastShow("config failed for error:" + e!!.errorCode)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

    }
    /**
     * Configures a nearby trigger: distance 13, advertising tx power -20 and trigger type 4, with
     * action 8 used only when none is set. On success it follows the same two one-second delays as
     * updateIBeaconPara. It then stores the config flag and opens Main2Activity without calling
     * the server.
     */
    @Throws(KBException::class)
    fun updateDeviceAlarmDistance(mBeacon : KBeacon) {
        val alertDistance = 13
        val alertTxPower = -20

        val trigger: KBCfgNearbyTrigger = KBCfgNearbyTrigger()
        trigger.setNbAlmDistance(alertDistance)
        trigger.setNbAdvTxPower(alertTxPower)
        if (trigger.getTriggerAction() == null){
            trigger.setTriggerAction(8)
        }
        trigger.setTriggerType(4)
        mBeacon.modifyTrigger(trigger, object : KBeacon.ActionCallback {
            override fun onActionComplete(success: Boolean, e: KBException?) {
                if (success) {
                    Handler().postDelayed({
                        if (selectedBeacon != null){
                            if (selectedBeacon!!.getState() == KBeacon.STATE_CONNECTED) {

                                disconnectedManually = true // Disconnect manual !
                                selectedBeacon!!.disconnect()
                            }
                        }
                        Handler().postDelayed({
                            toastShow("config data to beacon success")
                            val pref = getPref(this@ConfigActivity)
                            pref.encode(Constant.config).also{
                                pref.encode(true.toString()).let { it1 ->
                                    pref.mEditor.putString(it, it1)
                                    pref.mEditor.commit()
                                }
                            }

                            openA(Main2Activity::class)
                            finishAffinity()
                        }, 1000)
                    }, 1000)
                }
                else {
                    toastShow("Configuration error while setting alarm distance :" + e!!.errorCode)
                }
            }

        })


    }

    /**
     * Adds the insertion after every full group of interval characters. DOTALL lets newlines count
     * as characters. With ":" and 2, "AABBCC" becomes "AA:BB:CC:" and "ABC" becomes "AB:C";
     * callers remove the trailing separator themselves.
     */
    fun addAnyCharacter(input: String, insertion: String, interval: Int): String {
        // Insert the given string after every group of `interval` characters
        val insertionPattern = "(.{" + interval + "})"
        return Pattern.compile(insertionPattern, Pattern.DOTALL).matcher(input)
            .replaceAll("$1" + insertion)
    }

    /**
     * Shows the custom logout dialog with the given message. The ios_cancel view clears the stored
     * session and opens LoginActivity; the ios_logout view only dismisses the dialog.
     */
    fun showIosDialog(msg: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.logout_dialog)
        val window = dialog.window
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.ios_text_logout).text = msg
        dialog.findViewById<TextView>(R.id.ios_cancel).setOnClickListener {
            // Logout removes the "user" and "myrssi" Paper entries, blanks the upload timestamp,
            // replaces the stored user with the JSON of a new LoginResponse, and sets the config
            // flag to "false".
            Paper.book().delete("user")
            Paper.book().delete("myrssi")
            val pref = getPref(this)
            pref.encode("lastDataUploadedDateTimeString").also {
                pref.encode("").let { it1 ->
                    pref.mEditor.putString(it, it1)
                    pref.mEditor.commit()
                }
            }
            val pref1 = getPref(this)
            pref1.encode(Constant.userData).also {
                pref1.encode(Gson().toJson(LoginResponse())).let { it1 ->
                    pref1.mEditor.putString(it, it1)
                    pref1.mEditor.commit()
                }
            }
            val pref2 = getPref(this)
            pref2.encode(Constant.config).also {
                pref2.encode(false.toString()).let { it1 ->
                    pref2.mEditor.putString(it, it1)
                    pref2.mEditor.commit()
                }
            }
            val intent = Intent(this,LoginActivity::class.java)
            startActivity(intent)
            finish()

        }
        dialog.findViewById<TextView>(R.id.ios_logout).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

    }


}
