/*
 * Runs a login screen that takes one identifier, posts it to a login endpoint and, on success,
 * saves the returned user and auth token before opening ConfigActivity and clearing the task. On
 * creation it asks the system to turn Bluetooth on when it is off, and builds a Google Play
 * services client whose onConnected callback leads into the location-permission dialog.
 * getMyLocation holds the fused-location and settings-check flow and needs a connected client plus
 * granted fine-location permission. sendDataToServer writes contact rows to a CSV in internal
 * storage, reads it back two seconds later, and submits the rows through a multipart upload call.
 */
package com.fenlara.app.activities

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenlara.app.R
import com.fenlara.app.apiServices.RetroUtils
import com.fenlara.app.app.App
import com.fenlara.app.app.getPref
import com.fenlara.app.model.request.ContactRequest
import com.fenlara.app.model.request.ContactRequest.Contact
import com.fenlara.app.utils.Constant
import com.fenlara.app.utils.setErrorFocus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.location.FusedLocationProviderApi
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.paperdb.Paper
import kotlinx.android.synthetic.main.login_screen.*
import java.io.BufferedReader
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * The activity itself implements the Play services connection callbacks and the platform
 * LocationListener, so `this` is what gets passed as the listener in setUpGClient and
 * getMyLocation.
 */
class LoginActivity : BaseActivityK(), OnConnectionFailedListener, ConnectionCallbacks, LocationListener {

    /**
     * Request codes sent with the permission request in checkPermissions (2) and with the settings
     * resolution dialog in getMyLocation (1).
     */
    companion object {
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 2
        private const val REQUEST_CHECK_SETTINGS_GPS = 1
    }

    /**
     * Null until setUpGClient runs from onCreate; getMyLocation checks both null and connected
     * state before using it.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Holds the fused provider's last known fix, which stays null when getLastLocation has no
     * cached fix to return.
     */
    private var mylocation: Location? = null

    private var mBtAdapter: BluetoothAdapter? = null
    /**
     * Request code passed with the system enable-Bluetooth prompt launched in checkBt.
     */
    private val REQUEST_ENABLE_BT = 8

    /**
     * Filled once per onCreate with a randomly assembled string, so each new activity instance
     * gets a different value.
     */
    var udid: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_screen)


        checkBt()

        setUpGClient()


        settings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)

        }


        // Math.random() is in [0,1), so this floors a value in [1,9) and yields a single digit
        // from 1 to 8.
        var first = Math.floor(Math.random() * 8 + 1).toInt().toString()
        // The range [100000, 999999) floored gives a six-digit number from 100000 to 999998.
        var second = Math.floor(Math.random() * 899999 + 100000).toInt()
        var third = Math.floor(Math.random() * 8 + 1).toInt()
        // The expression reduces to Math.random() * 9999, so the result runs from 0 to 9998 and
        // can have one to four digits, with no padding.
        var fourth = Math.floor(Math.random() * 9999 - 1000 + 1000).toInt()

        // Example: first "3", second 482915, third 7 and fourth 42 give
        // "3f482915-cf7d-4a0f-adf2-f42ba9ffa6"; since fourth is unpadded, the total length varies
        // between runs.
        udid = first + "f" + second + "-cf" + third + "d-4a0f-adf2-f" + fourth + "ba9ffa6"

        // Only an empty or blank name is rejected; any other text, including leading or trailing
        // spaces, is sent unchanged as the login id.
        btn_proceed.setOnClickListener {
            if (edt_fullname.text.isNullOrBlank()) {
                edt_fullname.setErrorFocus(getString(R.string.fnamevalidation))
            } else {
                performLogin()
            }

        }
    }


    /**
     * Sends a JSON body with a single "id" property holding the entered name.
     */
    private fun performLogin() {
        val params = JsonObject()

        params.addProperty("id", edt_fullname.text.toString())


        if (isNetworkAvailable()) {
            showProgress()

            // On success the user JSON is committed to preferences first and the token second,
            // each under an encoded key with an encoded value; a response with no user or no token
            // throws at the !! after the user is saved but before the token, Paper write and
            // navigation. finishAffinity then removes this and lower activities of the task, so
            // Back does not return to login. On failure the error message is shown in an alert.
            RetroUtils.loginApi(params, onSuccess = {

                hideProgress()

                val gson = Gson()
                val userKey = getPref(this@LoginActivity).encode(Constant.userData)
                val userValue = getPref(this@LoginActivity).encode(gson.toJson(it))
                getPref(this@LoginActivity).mEditor.putString(userKey, userValue)
                getPref(this@LoginActivity).mEditor.commit()

                val tokenKey = getPref(this@LoginActivity).encode(Constant.token)
                val tokenValue = getPref(this@LoginActivity).encode(it.user?.authToken!!)
                getPref(this@LoginActivity).mEditor.putString(tokenKey, tokenValue)
                getPref(this@LoginActivity).mEditor.commit()

                Paper.book().write(Constant.userData,it)

                val intent = Intent(this@LoginActivity, ConfigActivity::class.java)
                startActivity(intent)
                finishAffinity()
            }, onFailure = {
                hideProgress()
                iosAlert(it.message, this)
            })
        } else {
            // Without a network no request is made and only the generic error alert appears.
            iosAlert(getString(R.string.wentwrong), this)
        }
    }

    private fun checkBt() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        // Covers both a missing adapter and a disabled one; either way the system enable-Bluetooth
        // activity is launched with request code 8.
        if ((mBtAdapter == null) || (!mBtAdapter!!.isEnabled)) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }

    /**
     * Synchronized on the activity instance, so overlapping calls build clients one at a time, and
     * each call replaces googleApiClient.
     */
    @Synchronized
    private fun setUpGClient() {
        // enableAutoManage with client id 0 ties the client to this activity's lifecycle and
        // routes unresolved connection failures to onConnectionFailed, which takes no action.
        googleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, 0, this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
        // Connecting is asynchronous; onConnected fires later and starts the permission flow.
        googleApiClient!!.connect()
    }

    /**
     * Shows a rationale dialog only while fine location is not granted; when it is already granted
     * nothing happens.
     */
    private fun checkPermissions() {
        val permissionLocation = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (!listPermissionsNeeded.isEmpty()) {
                val builder = AlertDialog.Builder(
                    this)
                builder.setTitle("Location Permission")
                builder.setMessage("This app collects location data to enable only Bluetooth scanning of nearby devices even when the app is closed or not in use.")
                // Only a positive button is set, so the permission request goes out only after
                // "Okay" is tapped.
                val listener = DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(
                            this,
                            listPermissionsNeeded.toTypedArray(),
                            REQUEST_ID_MULTIPLE_PERMISSIONS)
                    }
                }
                builder.setPositiveButton("Okay", listener)
                val dialog = builder.create()
                // Both flags stop Back presses and outside taps from dismissing the dialog,
                // leaving "Okay" as the only way out.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        }
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
    }

    /**
     * Runs on every successful connection, so the dialog can appear again after a reconnect while
     * the permission is still missing.
     */
    override fun onConnected(p0: Bundle?) {
        checkPermissions()
    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String?>,
                                            grantResults: IntArray,
    ) {
        ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Acts only when the client exists, is connected and fine location is granted; it then caches
     * the last known location, asks for updates and checks device location settings
     * asynchronously.
     */
    private fun getMyLocation() {
        if (googleApiClient != null) {
            if (googleApiClient!!.isConnected) {
                val permissionLocation = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                    mylocation = LocationServices.FusedLocationApi
                        .getLastLocation(googleApiClient)
                    // The same 3000 ms high-accuracy request feeds the settings check, so the
                    // check tests whether settings allow high-accuracy updates.
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 3000
                    locationRequest.fastestInterval = 3000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    val builder = LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                    // Asks Play services to always show the resolution dialog when settings need
                    // changing.
                    builder.setAlwaysShow(true)
                    // Because the activity is a platform LocationListener, this call binds to the
                    // private extension at the end of the class rather than a member of
                    // FusedLocationProviderApi.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient!!,
                        locationRequest,
                        this)
                    val result = LocationServices.SettingsApi
                        .checkLocationSettings(googleApiClient, builder.build())
                    // Runs when the settings check completes; on SUCCESS the permission is checked
                    // again before re-reading the last location, since it may have changed
                    // meanwhile.
                    result.setResultCallback { settingsResult ->
                        val status = settingsResult.status
                        when (status.statusCode) {
                            LocationSettingsStatusCodes.SUCCESS -> {
                                val permissionLocation =
                                    ContextCompat.checkSelfPermission(this@LoginActivity,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                    mylocation = LocationServices.FusedLocationApi
                                        .getLastLocation(googleApiClient)
                                }
                            }
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->                                         // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    status.startResolutionForResult(this@LoginActivity,
                                        REQUEST_CHECK_SETTINGS_GPS)
                                } catch (e: IntentSender.SendIntentException) {
                                }
                            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onLocationChanged(p0: Location) {
        TODO("Not yet implemented")
    }

    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {
        TODO("Not yet implemented")
    }

    override fun onProviderEnabled(p0: String) {
        TODO("Not yet implemented")
    }

    override fun onProviderDisabled(p0: String) {
        TODO("Not yet implemented")
    }

    /**
     * Builds two fixed Contact rows, writes them as CSV, then after a delay reads the file back
     * for logging and uploads the in-memory rows.
     */
    fun sendDataToServer() {

        var contactDataList: ArrayList<Contact> = arrayListOf()


        val obj1 = Contact()
        obj1.pUserId = "1ab0d273-b104-4eaf-a722-e4dcdde7c223"
        obj1.pInternalId="1926"
        obj1.sUserId = "6"
        obj1.sMajorId = "5"
        obj1.contactedTime = "1596027815"
        obj1.endContactTime = "1596027815"
        obj1.totalContactTime = "10"
        contactDataList.add(obj1)

        val obj2 = Contact()
        obj2.pUserId = "2"
        obj2.pInternalId="100"
        obj2.sUserId = "1"
        obj2.sMajorId = "11"
        obj2.contactedTime = "200"
        obj2.endContactTime = "200"
        obj2.totalContactTime = "5"
        contactDataList.add(obj2)

        if (contactDataList.size > 0) {


            var fileWriter: FileWriter? = null
            try {
                // FileWriter without the append flag truncates, so each call replaces dataFile.csv
                // rather than adding to it.
                fileWriter =
                    FileWriter(App.context!!.filesDir.path + "/dataFile.csv")

                //Adding header to csv
                val header = "p_userId,p_internalId,s_userId,s_majorId,contactedTime,endContactTime,totalContactTime"
                fileWriter.append(header)
                fileWriter.append("\n")
                // Fields are written raw, so a value containing a comma or newline shifts the
                // columns when the file is parsed back below.
                for (data in contactDataList) {
                    fileWriter.append(data.pUserId)
                    fileWriter.append(",")
                    fileWriter.append(data.pInternalId)
                    fileWriter.append(",")
                    fileWriter.append(data.sUserId)
                    fileWriter.append(",")
                    fileWriter.append(data.sMajorId)
                    fileWriter.append(",")
                    fileWriter.append(data.contactedTime)
                    fileWriter.append(",")
                    fileWriter.append(data.endContactTime)
                    fileWriter.append(",")
                    fileWriter.append(data.totalContactTime)
                    fileWriter.append("\n")
                }
                println("Write CSV successfully!")
            } catch (ex: java.lang.Exception) {
                println("Writing CSV error!")
                ex.printStackTrace()
            } finally {
                try {
                    fileWriter?.close()
                } catch (ex: IOException) {
                    println("Flushing/closing error!")
                    ex.printStackTrace()
                }
            }

            // Handler() binds to the calling thread's Looper, so the read and upload run there
            // after 2000 ms, once the writer above has been closed.
            Handler().postDelayed({


                var fileReader: BufferedReader? = null

                try {
                    val dataList: MutableList<Contact> = ArrayList<Contact>()

                    fileReader =
                        BufferedReader(FileReader(App.context!!.filesDir.path + "/dataFile.csv"))
                    //Read the file line by line, header included
                    var line: String? = fileReader.readLine()
                    // The header line is parsed like any row, so the first entry in dataList holds
                    // the column names.
                    while (line != null) {
                        //Get all tokens available in line
                        val tokens: List<String> = line.split(",")
                        if (tokens.size > 0) {
                            // A line with fewer than seven fields throws
                            // IndexOutOfBoundsException, which the catch below prints, and no
                            // further lines are read.
                            val data = Contact(tokens[0],tokens[1],tokens[2],tokens[3],tokens[4],tokens[5],tokens[6])
                            dataList.add(data)
                        }
                        line = fileReader.readLine()
                    }
                    // The parsed rows are only printed; they do not feed the upload.
                    for (data in dataList) {
                        println("CSV Row:")
                        println(data)
                    }
                } catch (ex: Exception) {
                    println("Reading CSV Error!")
                    ex.printStackTrace()
                } finally {
                    try {
                        fileReader?.close()
                    } catch (ex: IOException) {
                        println("Closing fileReader Error!")
                        ex.printStackTrace()
                    }
                }

                // The request wraps the in-memory contactDataList, not the rows read back from the
                // file.
                val out = ContactRequest(contactDataList)

                // Without a network the upload is skipped silently and nothing is queued for
                // later.
                if (isNetworkAvailable()) {

                    Log.i("Ready to hit API", "Getting ready to hit data send API with following data count : " + contactDataList.size)

                    RetroUtils.beaconUserApi_multiPartRequest(out, onSuccess = {
                        Log.d("taggg", "Data sent to server")

                        Log.i("DATA SEND API success", "Data sent to server success")

                    }, onFailure = {
                        Log.i("DATA SEND API error", "Data sent to server error")
                    })
                }
            }, 2000)

        }

    }

    // No-op: the fused API does not accept an android.location.LocationListener
    private fun FusedLocationProviderApi.requestLocationUpdates(
        googleApiClient: GoogleApiClient,
        locationRequest: LocationRequest,
        locationListener: LocationListener,
    ) {
    }
}
