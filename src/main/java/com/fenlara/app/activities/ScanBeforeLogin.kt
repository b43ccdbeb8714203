/*
 * Pre-login scan screen. KBeaconsMgr discovers nearby KBeacons, the delegate pushes each batch
 * into BeforeLoginAdapter, and tapping an entry opens ConnectActivity with that entry's string as
 * DEVICE_MAC_ADDRESS. In parallel, a GoogleApiClient built in onCreate checks the fine-location
 * permission once connected, then the device location settings, which may open a system dialog
 * whose answer returns through onActivityResult. Scanning starts at the end of onCreate, stops in
 * onStop, and is started again only by the refresh icon, which also handles repeated scan
 * failures. The logout dialog clears the Paper user data and returns to LoginActivity.
 */
package com.fenlara.app.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenlara.app.R
import com.fenlara.app.adapters.BeforeLoginAdapter
import com.fenlara.app.adapters.SelectedItemListener
import com.fenlara.app.apiServices.RetroUtils
import com.fenlara.app.app.getPref
import com.fenlara.app.pojoClasses.AllUserData
import com.fenlara.app.pojoClasses.LoginData
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.fenlara.app.utils.toast
import com.github.johnpersano.supertoasts.library.Style
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderApi
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketEddyTLM
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketIBeacon
import com.kbeacon.kbeaconlib.KBeacon
import com.kbeacon.kbeaconlib.KBeaconsMgr

import io.paperdb.Paper

/**
 * The activity serves as its own Google API connection listener, location listener and click
 * listener for BeforeLoginAdapter.
 */
class ScanBeforeLogin : BaseActivityK(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SelectedItemListener {
    private val REQUEST_ENABLE_BT = 8
    /**
     * Every beacon seen so far, keyed by MAC, with a rediscovered MAC replacing the old object;
     * the list on screen is fed from beaconArray instead.
     */
    private var mBeaconsDictory: HashMap<String?, KBeacon?>? = null
    /**
     * What the adapter shows: each discovery callback replaces it with that callback's beacons
     * only, and refresh empties it.
     */
    var beaconArray =  ArrayList<KBeacon>()

    /**
     * Consecutive scan failures; the refresh icon resets this to 0 once it has reached
     * MAX_ERROR_SCAN_NUMBER.
     */
    internal var mScanFailedContinueNum = 0


    internal val MAX_ERROR_SCAN_NUMBER = 2
    private val LOG_TAG = "BeaconScanning"

    /**
     * Filled by getAllUsers when the users request succeeds.
     */
    var allUsers: ArrayList<AllUserData>? = null
    var userData:LoginData? = null
    var color = ""
    var id: ArrayList<String>? = null
    var name: ArrayList<String>? = null
    private var googleApiClient: GoogleApiClient? = null
    private var mylocation: Location? = null
    val adapter by lazy { BeforeLoginAdapter() }
    lateinit var settingModel : SettingModel




    /**
     * A reference to the local object
     */
    internal var mBeaconsMgr: KBeaconsMgr? = null

    //////////////////////////
    private var mBtAdapter: BluetoothAdapter? = null

    /**
     * Scan callback delegate, will be called when scan Beacons successful or failed
     */
    var beaconMgrDeletate: KBeaconsMgr.KBeaconMgrDelegate = object : KBeaconsMgr.KBeaconMgrDelegate {
        override fun onBeaconDiscovered(beacons: Array<KBeacon>) {
            for (beacon in beacons) {
                Log.v(LOG_TAG, "beacon mac:" + beacon.mac)
                Log.v(LOG_TAG, "beacon name:" + beacon.name)
                Log.v(LOG_TAG, "beacon rssi:" + beacon.rssi)

                for (advPacket in beacon.allAdvPackets()) {
                    when (advPacket.advType) {
                        4 -> {

                            var advIBeacon = advPacket as KBAdvPacketIBeacon
                            Log.v(LOG_TAG, "iBeacon uuid:" + advIBeacon.uuid)
                            Log.v(LOG_TAG, "iBeacon major:" + advIBeacon.majorID)
                            Log.v(LOG_TAG, "iBeacon minor:" + advIBeacon.minorID)
                        }

                        8 -> {
                            var advSensor = advPacket as KBAdvPacketEddyTLM
                            Log.v(LOG_TAG, "TLM battery:" + advSensor.batteryLevel)
                            Log.v(LOG_TAG, "TLM Temperature:" + advSensor.temperature)
                            Log.v(LOG_TAG, "TLM adv count:" + advSensor.advCount)
                        }
                    }
                }

                mBeaconsDictory!!.put(beacon.mac, beacon)
            }

            // Once any beacon has been recorded, the list is rebuilt from this callback's array
            // alone, so beacons absent from the latest batch disappear from the screen.
            if (mBeaconsDictory!!.size > 0) {
                 beaconArray.clear()
                for (beacon in beacons){
                    beaconArray.add(beacon)
                }
                // The activity is passed in twice; as SelectedItemListener it receives taps
                // through onItemClick.
                adapter.setData(beaconArray,this@ScanBeforeLogin,this@ScanBeforeLogin)
                adapter.notifyDataSetChanged()
            }
        }

        override fun onCentralBleStateChang(nNewState: Int) {
            //this method will be called when Bluetooth state changed.
            if (nNewState == 1) {
                Log.e(LOG_TAG, "BLE function is power off")
            } else if (nNewState == 0) {
                Log.e(LOG_TAG, "BLE function is power on")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            //this method is called when scan beacons failed
            Log.e(LOG_TAG, "Start N scan failed：$errorCode")
            // The counter is checked before it is incremented, so failures one and two are silent
            // (counter 0 and 1) and the third one toasts.
            if (mScanFailedContinueNum >= MAX_ERROR_SCAN_NUMBER) {
                toast(this@ScanBeforeLogin, "scan encount error, error time:$mScanFailedContinueNum")
            }
            mScanFailedContinueNum += 1

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getPref's get operator parses the stored SettingModel; null falls back to defaults, and
        // its filteredRssi is shown in the RSSI label.
        settingModel = getPref(this)[Constant.settingData, SettingModel::class.java] ?: SettingModel()
        // The client is built before the layout is set; its onConnected starts the permission and
        // location-settings chain.
        setUpGClient()
        checkBt()
        setContentView(R.layout.scan_before_login)
        mBeaconsDictory = HashMap(50)

        //check if phone has BLE function and start the scanning
        mBeaconsMgr =  KBeaconsMgr.sharedBeaconManager(this)
        // Without a BLE manager, setup stops here, leaving the list, the buttons and the scan
        // unwired.
        if (mBeaconsMgr == null) {
            toast(this,"Make sure the phone supports BLE funtion")
            return
        }
        mBeaconsMgr!!.delegate = beaconMgrDeletate
        mBeaconsMgr!!.setScanMode(1)
        mBeaconsMgr!!.setScanMinRssiFilter(-100)
        val recyclerView = findViewById<RecyclerView>(R.id.recclerview)
        recyclerView.adapter = adapter
        // userData may be null; the greeting then reads "Welcome null!", and the go-to-login
        // button and the toast below are skipped.
        userData = getPref(this)[Constant.userData, LoginData::class.java]
        findViewById<AppCompatTextView>(R.id.username).setText("Welcome ${userData?.name}!")
        findViewById<AppCompatTextView>(R.id.label_rssi).text= "(Filtered RSSI Threshold: ${settingModel.filteredRssi.toString()})"
        if (userData != null){
            findViewById<AppCompatButton>(R.id.go_to_login).setOnClickListener {
                finish()
            }

            SuperActivityToast.create(this, Style(), 2).setText("Becon Successfully made").setDuration(
                    3500).setFrame(3).setColor(
                    PaletteUtils.getSolidColor("9C27B0")).setAnimations(
                    4).show()
        }



        // The tap is handled 500 ms later. At two or more failures, it shows the reboot advice and
        // resets the counter instead of scanning, so the next tap scans again. Otherwise it
        // empties the list and the manager's beacons before starting a new scan.
        findViewById<AppCompatImageView>(R.id.refresh).setOnClickListener {
            Handler().postDelayed({
                if (mScanFailedContinueNum >= MAX_ERROR_SCAN_NUMBER) {
                    mScanFailedContinueNum = 0
                    AlertDialog.Builder(this@ScanBeforeLogin).setTitle(R.string.common_error_title)
                            .setMessage(R.string.bluetooth_error_need_reboot)
                            .setPositiveButton(R.string.Dialog_OK, null)
                            .show()
                } else {
                    beaconArray.clear()
                    mBeaconsMgr!!.clearBeacons()
                    adapter.notifyDataSetChanged()

                    //start scan beacons
                  mBeaconsMgr!!.startScanning()
                }
            },500)

        }

        findViewById<AppCompatImageView>(R.id.logout).setOnClickListener {
            showIosDialog(msg = "Are you sure you want to logout?")
        }

        findViewById<AppCompatImageView>(R.id.settings).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        handleStartScan()
    }
    /**
     * Starts scanning once and reports the result code. Only 0 is success; any other value just
     * toasts, which leaves the refresh icon as the way to try again.
     */
    private fun handleStartScan() {
        val startResult: Int = mBeaconsMgr!!.startScanning()
        when (startResult) {
            0 -> Log.v(LOG_TAG, "start scan success")
            2 -> toast(this, "BLE function is not enable")
            1 -> toast(this, "BLE scanning has no location permission")
            else -> toast(this, "BLE scanning unknown error")
        }
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }
    /**
     * onResume does not start scanning again, so after returning here the list stops updating
     * until refresh is tapped.
     */
    override fun onStop() {
        super.onStop()
        mBeaconsMgr?.stopScanning()
        //exit scan activity, need clear options menu
        invalidateOptionsMenu()
    }

    override fun onDestroy() {
        super.onDestroy()

        //remove all beacons before exit this activity
        mBeaconsMgr?.clearBeacons()
    }
    /**
     * Here the view ios_cancel confirms logout and ios_logout dismisses. Confirming deletes the
     * Paper user and myrssi entries and opens LoginActivity, but leaves shared preferences as they
     * are.
     */
    fun showIosDialog(msg: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.logout_dialog)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val txt = dialog.findViewById<TextView>(R.id.ios_text_logout)
        txt.text = msg

        val logout = dialog.findViewById<TextView>(R.id.ios_cancel)
        logout.setOnClickListener {
            Paper.book().delete("user")
            Paper.book().delete("myrssi")
            startActivity(
                Intent(
                    this,
                    LoginActivity::class.java
                )
            )
            finish()
        }
        val cancel = dialog.findViewById<TextView>(R.id.ios_logout)
        cancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Runs only with a network; if userData or its id is null, no request is made. The returned
     * list is kept in allUsers, and a failure shows a plain fail alert.
     */
    private fun getAllUsers() {
        if (isNetworkAvailable()) {
            showProgress()
            userData?.id?.let {
                RetroUtils.usersApi(it, {
                    hideProgress()
                    allUsers = it
                }, {
                    hideProgress()
                    iosAlert("fail",this)
                })
            }
        }
        else {
            iosAlert(getString(R.string.wentwrong),this)
        }
    }
    /******************* All For Gps Work  */
    /*Location API for getting GPS*/
    @Synchronized
    private fun setUpGClient() {
        // enableAutoManage ties the client's connection to this activity's lifecycle, with client
        // id 0 and the activity as failure listener; onConnected then runs checkPermissions.
        googleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, 0, this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
        googleApiClient!!.connect()
    }

    /**
     * Connection failures and suspensions are ignored, so the location simply stays unset.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    override fun onConnectionSuspended(i: Int) {
    }

    /**
     * Only keeps the latest fix in mylocation.
     */
    override fun onLocationChanged(location: Location) {
        mylocation = location
        if (mylocation != null) {
            val lat = mylocation!!.latitude
            val lng = mylocation!!.longitude
        }
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }

    override fun onConnected(bundle: Bundle?) {
        checkPermissions()
    }

    @SuppressLint("MissingPermission")
    private fun getMyLocation() {
        // Does nothing unless the client is connected and fine location is granted. It takes the
        // last known fix, builds a request for updates every 3000 ms at high accuracy, and checks
        // the device location settings with location marked as required via setAlwaysShow(true).
        if (googleApiClient != null) {
            if (googleApiClient!!.isConnected) {
                val permissionLocation = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                    mylocation = LocationServices.FusedLocationApi
                        .getLastLocation(googleApiClient)
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 3000
                    locationRequest.fastestInterval = 3000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    val builder = LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                    builder.setAlwaysShow(true)
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient!!,
                        locationRequest,
                        this
                    )
                    val result = LocationServices.SettingsApi
                        .checkLocationSettings(
                            googleApiClient,
                            builder.build()
                        )
                    result.setResultCallback { locationSettingsResult ->
                        val status = locationSettingsResult.status
                        when (status.statusCode) {
                            // SUCCESS reads the last location again now that the settings allow
                            // it.
                            LocationSettingsStatusCodes.SUCCESS -> if (ContextCompat.checkSelfPermission(
                                    this@ScanBeforeLogin,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                mylocation =
                                    LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                            }
                            // A SendIntentException is swallowed, leaving the location unset and
                            // the screen open.
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(
                                    this@ScanBeforeLogin,
                                    REQUEST_CHECK_SETTINGS_GPS
                                )
                            } catch (e: IntentSender.SendIntentException) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If the user enables location, getMyLocation runs again; if they decline, this screen closes.
     * Other request codes, including the Bluetooth prompt's 8, pass through with no action.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CHECK_SETTINGS_GPS -> when (resultCode) {
                Activity.RESULT_OK -> {
                    getMyLocation()
                }
                Activity.RESULT_CANCELED -> {
                    finish()
                }
            }
        }
    }

    /**
     * The list can only ever contain fine location. If it is already granted, getMyLocation runs
     * at once; otherwise the answer to the system prompt arrives in onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        val permissionLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    listPermissionsNeeded.toTypedArray(),
                    REQUEST_ID_MULTIPLE_PERMISSIONS
                )
            }
        } else {
            getMyLocation()
        }
    }

    /**
     * requestCode and grantResults are ignored, and the permission is checked again directly; if
     * it was denied, nothing further happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            getMyLocation()
        }
    }
    /**
     * Returns early when Bluetooth is on. A device with no adapter also gets the request, and
     * onActivityResult does not act on its result.
     */
    private fun checkBt() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBtAdapter != null && mBtAdapter!!.isEnabled)
            return
        // If Bluetooth is not on, request that it be enabled.
        val intentBtEnabled = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT)
    }


    /**
     * The string from the adapter is passed to ConnectActivity as DEVICE_MAC_ADDRESS.
     */
    override fun onItemClick(data: String) {
        val intent = Intent(this, ConnectActivity::class.java)
        intent.putExtra("DEVICE_MAC_ADDRESS", data)
        startActivity(intent)
    }


    companion object {
        /**
         * Request codes: 1 matches the settings resolution handled in onActivityResult, and 2 is
         * sent with the permission prompt.
         */
        private var REQUEST_CHECK_SETTINGS_GPS = 1
        private var REQUEST_ID_MULTIPLE_PERMISSIONS = 2
    }
}

/**
 * The body is empty, so calls with this signature that resolve here request no
 * updates.
 */
private fun FusedLocationProviderApi.requestLocationUpdates(googleApiClient: GoogleApiClient, locationRequest: LocationRequest, locationListener: LocationListener) {

}
