/*
 * Main screen after pairing. It scans for KBeacons through KBeaconsMgr, picks the one whose MAC is
 * stored under MAC_Address, and connects to it with connectEnhanced. Depending on actionToPerform,
 * it then either pages proximity records off the beacon and uploads them, or makes the beacon
 * ring. Control moves through small callback and Runnable classes (UpdateDevicePasswordCallback,
 * UpdateDevicePasswordRetry, StartReadFirstPageCallback, StartReadNextRecordPageCallback), which
 * read and write this activity's fields. Because of that, actionToPerform must be set before each
 * connect, and retryConnection counts failures across those classes. Scanning must have filled
 * finalBeaconsArray before connectToKBeacon runs, which is why every connect is posted after a
 * delay; preferences go through readPref and writePref.
 */
package com.fenlara.app.activities

import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.FusedLocationProviderApi
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.fenlara.app.R
import com.fenlara.app.adapters.RecyclerAdapter
import com.fenlara.app.apiServices.RetroUtils
import com.fenlara.app.app.App
import com.fenlara.app.app.getPref
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.model.request.ContactRequest
import com.fenlara.app.model.request.SnoozeRequest
import com.fenlara.app.pojoClasses.LoginData
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.fenlara.app.utils.getDuration
import com.fenlara.app.utils.toast
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketEddyTLM
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketIBeacon
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon
import com.kbeacon.kbeaconlib.KBConnPara
import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBSensorPackage.KBProximityDataMsg
import com.kbeacon.kbeaconlib.KBSensorPackage.KBProximityRecord
import com.kbeacon.kbeaconlib.KBSensorPackage.KBSensorDataMsgBase
import com.kbeacon.kbeaconlib.KBeacon
import com.kbeacon.kbeaconlib.KBeaconsMgr
import com.kbeacon.kbeaconlib.UTCTime

import io.paperdb.Paper

import java.io.FileWriter
import java.io.IOException
import java.util.Date

import kotlinx.android.synthetic.main.main_screen.*

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconTransmitter
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region

/**
 * Implements BeaconConsumer only through the empty onBeaconServiceConnect.
 */
class Main2Activity                    :
    BaseActivityK(),
        BeaconConsumer
{

    private var googleApiClient: GoogleApiClient? = null

    // Request code sent with the Bluetooth enable prompt in checkBt.
    private val REQUEST_ENABLE_BT = 8
    private var mBtAdapter: BluetoothAdapter? = null
    private val PERMISSION_REQUEST_COARSE_LOCATION = 1
    // One KBProximityDataMsg is reused for the record-count read, every record-page read and
    // clearSensorRecord.
    private var mSensorDataMsg = KBProximityDataMsg()
    private var mRegion: Region? = null

    // Beacon picked by connectToKBeacon from finalBeaconsArray; it is null when the stored MAC was
    // not among the scanned beacons, and connectToBeaconFunctionality treats null as a failed
    // pairing.
    internal var mBeacon: KBeacon? = null

    private val MAX_ERROR_SCAN_NUMBER = 2
    // Scan failures so far. onScanFailed checks this before incrementing, so failures one and two
    // are silent (counter 0 and 1) and the third one toasts; nothing in this class resets it.
    private var mScanFailedContinueNum = 0
    // Latest KBeacon per MAC; a rediscovered MAC replaces the earlier object.
    private var mBeaconsDictory: HashMap<String, KBeacon>? = null
    private var mBeaconsMgr: KBeaconsMgr? = null
    // Receives every dictionary value on each discovery callback, so it accumulates repeats; it
    // only feeds the loop that fills finalBeaconsArray.
    private var mBeaconsArray = arrayListOf<KBeacon>()
    // Beacons connectToKBeacon can choose from, with one entry per MAC in first-seen order, kept
    // unique by macList.
    private var finalBeaconsArray = arrayListOf<KBeacon>()
    // MACs already in finalBeaconsArray; connectToKBeacon takes a non-zero size as the sign that
    // scanning has found something.
    private var macList = arrayListOf<String>()
    // MAC of the beacon being connected; tryToReconnect looks up its password by this MAC.
    internal var mCurrentConnectingDevMac: String? = null

    // Records read from the beacon, appended one page at a time by StartReadNextRecordPageCallback
    // and emptied at each startReadFirstPage_aks; sendDataToServer_aks casts every element to
    // KBProximityRecord.
    internal var mNBRecordList = arrayListOf<Any>()
    private var mIsLoading = false

    private val DEFAULT_PASSWORD = "0000000000000000"
    private val defaultBeaconPassword = "BEACON_PASSWORD"
    private var keyDel = 0

    private var mPrefMgr: SharePreferenceMgr? = null
    // Read progress shared with the page callbacks; mReadNextRecordPos is set to mTotalRecordNum
    // minus the records already held.
    internal var mReadRecordComplete = false
    internal var mReadNextRecordPos = 0
    internal var mTotalRecordNum = 0

    private var selectedBeacon: KBeacon? = null
    // Consecutive failed reads, shared by both read callbacks. Below 2 a failure reconnects and
    // retries; at 2 it resets and shows the reconnect dialog, so a read gets three attempts in
    // all.
    internal var retryConnection = 0
    // Next-record number last reported by the beacon; it is reset to 0 before the first page is
    // read.
    internal var temp_readDataNextNum = 0L

    // Read from the intent extra; when true, onCreate skips the automatic connect-and-upload.
    private var fromConfigScreen = false



    companion object{

        internal var TAG = "hoge"
        private const val REQUEST_CHECK_SETTINGS_GPS = 1
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 2
        val IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"

    }

    private var mBeaconManager: BeaconManager? = null
    private var mNearestBeacon: Beacon? = null
    private var mBeaconIdentifier: Identifier? = null

    private var beaconTransmitter: BeaconTransmitter? = null
    private var manager: NotificationManager? = null
    private var beaconManager: BeaconManager? = null
    private var beaconslist: ArrayList<Beacon>? = null
    private var beaconArray = arrayListOf<Beacon>()
    private var beaconArrayId = arrayListOf<String>()
    private var userData: LoginResponse? = null
    private var id: ArrayList<String>? = null
    private var name: ArrayList<String>? = null
    private var id2: ArrayList<String>? = null
    private var dist: ArrayList<String>? = null
    private var nearby: ArrayList<LoginData>? = null
    private var userList = arrayListOf<LoginData>()
    private var color = ""
    private var x = 0f
    private var cov = 0f
    private var mylocation: Location? = null
    internal lateinit var recyclerView: RecyclerView

    lateinit var settingModel: SettingModel
    var count: Int = 0
    var isVibrate = false
    private var saveTime: Long = 0
    internal var numberOfConnectionFailedAttempts = 0

    val adapter: RecyclerAdapter by lazy {
        RecyclerAdapter()
    }

    // Selects the job to run once connected: send_data reads and uploads records, while any other
    // value (ring is the one set here) leads UpdateDevicePasswordRetry to ringFunctionality.
    internal var actionToPerform = ""

    private var pendingText = ""

    fun getUserData(): LoginResponse? {
        return userData
    }

    fun setUserData(userData: LoginResponse?) {
        this.userData = userData
    }

    fun getBeaconArray(): ArrayList<Beacon> {
        return beaconArray
    }

    fun setBeaconArray(beaconArray: ArrayList<Beacon>) {
        this.beaconArray = beaconArray
    }

    fun getBeaconArrayId(): ArrayList<String> {
        return beaconArrayId
    }

    fun setBeaconArrayId(beaconArrayId: ArrayList<String>) {
        this.beaconArrayId = beaconArrayId
    }

    fun getId(): ArrayList<String>? {
        return id
    }

    fun setId(ids: ArrayList<String>?) {
        id = ids
    }

    fun getName(): ArrayList<String>? {
        return name
    }

    fun setName(name: ArrayList<String>?) {
        this.name = name
    }

    fun getId2(): ArrayList<String>? {
        return id2
    }

    fun setId2(id2: ArrayList<String>?) {
        this.id2 = id2
    }

    fun getDist(): ArrayList<String>? {
        return dist
    }

    fun setDist(dist: ArrayList<String>?) {
        this.dist = dist
    }

    fun getNearby(): ArrayList<LoginData>? {
        return nearby
    }

    fun setNearby(nearby: ArrayList<LoginData>?) {
        this.nearby = nearby
    }

    fun getUserList(): ArrayList<LoginData> {
        return userList
    }

    fun setUserList(userList: ArrayList<LoginData>) {
        this.userList = userList
    }

    fun getBeaconslist(): ArrayList<Beacon>? {
        return beaconslist
    }

    fun setBeaconslist(beaconslist: ArrayList<Beacon>?) {
        this.beaconslist = beaconslist
    }

    fun getColor(): String {
        return color
    }

    fun setColor(color: String) {
        this.color = color
    }

    fun getX(): Float {
        return x
    }

    fun setX(x: Float) {
        this.x = x
    }

    fun getCov(): Float {
        return cov
    }

    fun setCov(cov: Float) {
        this.cov = cov
    }

    fun getMSensorDataMsg(): KBProximityDataMsg {
        return mSensorDataMsg
    }

    fun setMSensorDataMsg(mSensorDataMsg: KBProximityDataMsg) {
        this.mSensorDataMsg = mSensorDataMsg
    }

    fun getMIsLoading(): Boolean {
        return mIsLoading
    }

    fun setMIsLoading(mIsLoading: Boolean) {
        this.mIsLoading = mIsLoading
    }

    fun getMReadRecordComplete(): Boolean {
        return mReadRecordComplete
    }

    fun setMReadRecordComplete(mReadRecordComplete: Boolean) {
        this.mReadRecordComplete = mReadRecordComplete
    }

    fun getMBeacon(): KBeacon? {
        return mBeacon
    }

    fun setMBeacon(mBeacon: KBeacon?) {
        this.mBeacon = mBeacon
    }

    fun getSelectedBeacon(): KBeacon? {
        return selectedBeacon
    }

    fun setSelectedBeacon(selectedBeacon: KBeacon?) {
        this.selectedBeacon = selectedBeacon
    }

    fun getMNBRecordList(): ArrayList<Any> {
        return mNBRecordList
    }

    fun setMNBRecordList(mNBRecordList: java.util.ArrayList<Any>) {
        this.mNBRecordList = mNBRecordList
    }

    fun getPendingText(): String {
        return pendingText
    }

    fun setPendingText(pendingText: String) {
        this.pendingText = pendingText
    }

    fun getKeyDel(): Int {
        return keyDel
    }

    fun setKeyDel(keyDel: Int) {
        this.keyDel = keyDel
    }

    fun getDEFAULT_PASSWORD(): String {
        return DEFAULT_PASSWORD
    }

    fun getActionToPerform(): String {
        return actionToPerform
    }

    fun setActionToPerform(actionToPerform: String) {
        this.actionToPerform = actionToPerform
    }

    fun getRetryConnection(): Int {
        return retryConnection
    }

    fun setRetryConnection(retryConnection: Int) {
        this.retryConnection = retryConnection
    }

    fun getTemp_readDataNextNum(): Long {
        return temp_readDataNextNum
    }

    fun setTemp_readDataNextNum(temp_readDataNextNum: Long) {
        this.temp_readDataNextNum = temp_readDataNextNum
    }

    fun getFromConfigScreen(): Boolean {
        return fromConfigScreen
    }

    fun setFromConfigScreen(fromConfigScreen: Boolean) {
        this.fromConfigScreen = fromConfigScreen
    }

    protected fun getMBeaconManager(): BeaconManager? {
        return mBeaconManager
    }

    protected fun setMBeaconManager(newBeaconManager: BeaconManager?) {
        mBeaconManager = newBeaconManager
    }

    protected fun getMBeaconIdentifier(): Identifier? {
        return mBeaconIdentifier
    }

    protected fun setMBeaconIdentifier(newBeaconIdentifier: Identifier?) {
        mBeaconIdentifier = newBeaconIdentifier
    }

    protected fun getMNearestBeacon(): Beacon? {
        return mNearestBeacon
    }

    protected fun setMNearestBeacon(newNearestBeacon: Beacon?) {
        mNearestBeacon = newNearestBeacon
    }

    protected fun getBeaconTransmitter(): BeaconTransmitter? {
        return beaconTransmitter
    }

    protected fun setBeaconTransmitter(newBeaconTransmitter: BeaconTransmitter?) {
        beaconTransmitter = newBeaconTransmitter
    }
    private var inOutarraylist = ArrayList<ContactRequest.Contact>()
    fun getInOutarraylist(): ArrayList<ContactRequest.Contact> {
        return inOutarraylist
    }

    fun setInOutarraylist(inOutarraylist: ArrayList<ContactRequest.Contact>) {
        this.inOutarraylist = inOutarraylist
    }

    fun getSaveTime(): Long {
        return saveTime
    }

    fun setSaveTime(saveTime: Long) {
        this.saveTime = saveTime
    }

    fun getNumberOfConnectionFailedAttempts(): Int {
        return numberOfConnectionFailedAttempts
    }

    fun setNumberOfConnectionFailedAttempts(numberOfConnectionFailedAttempts: Int) {
        this.numberOfConnectionFailedAttempts = numberOfConnectionFailedAttempts
    }



    // Password that connectToKBeacon connects with and that updateDevicePassword writes to the
    // beacon.
    fun getDefaultBeaconPassword(): String {
        return defaultBeaconPassword
    }

    // Reads a value stored through SharedPreferenceUtil; defaultValue is returned when nothing is stored
    private fun readPref(key: String, defaultValue: String = ""): String {
        val pref = getPref(this)
        // Keys and values are stored encoded, so the raw lookup uses the encoded key. The literal
        // "default" marks an absent entry; for example, readPref(Constant.startTime, "0") returns
        // "0" before anything has been written.
        val stored = pref.mSharedPreferences.getString(pref.encode(key), "default")
        return if (stored == "default") defaultValue else pref.decode(stored!!)
    }

    // Stores an encoded value through SharedPreferenceUtil
    private fun writePref(key: String, value: String) {
        val pref = getPref(this)
        pref.mEditor.putString(pref.encode(key), pref.encode(value))
        // commit writes synchronously, so a readPref right after this sees the new value.
        pref.mEditor.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        mPrefMgr = SharePreferenceMgr.shareInstance(application)
        val whichScreen = intent

        fromConfigScreen = whichScreen.getBooleanExtra("fromConfigScreen", false)

        // readPref gives an empty string when nothing is stored, and Gson returns null for that,
        // hence the fallback to a default SettingModel.
        settingModel =
            Gson().fromJson(
                readPref(Constant.settingData),
                SettingModel::class.java
            ) ?: SettingModel()

        // 50 is only the initial capacity; the map grows beyond it.
        mBeaconsDictory = HashMap(50)
        mBeaconsMgr = KBeaconsMgr.sharedBeaconManager(this)
        // The delegate is attached before any scan starts, so no discovery callback is lost.
        mBeaconsMgr!!.delegate = mBeaconsMgrDelegate
        mBeaconsMgr!!.setScanMode(2)
        // Sets -100 as the minimum RSSI filter, so weak beacons are still reported.
        mBeaconsMgr!!.setScanMinRssiFilter(-100)
        // Scanning starts 5 s after onCreate. With the automatic connect posted at 10 s below, the
        // scan has about 5 s to fill finalBeaconsArray before connectToKBeacon looks up the stored
        // MAC.
        Handler().postDelayed({
            mBeaconsMgr!!.startScanning()
        }, 5000)

        // Runs before the layout is set; it only launches the system Bluetooth prompt when needed.
        checkBt()

        // Synthetic view properties such as snooze, logout and the text views become usable only
        // after this call.
        setContentView(R.layout.main_screen)


        manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        beaconslist = ArrayList()
        beaconManager = BeaconManager.getInstanceForApplication(this)

        if (mBeaconsMgr == null) {
            toast(this, "Make sure the phone supports BLE funtion")
            return
        }

        userData = Gson().fromJson(readPref(Constant.userData), LoginResponse::class.java)

        snooze.setOnClickListener {
            // requireConfirm!! throws when the stored user, its site or the flag is null. When
            // true, a PPE confirmation comes first, and its confirm button runs manageSnooze.
            if (userData?.site?.requireConfirm!!) {
                Log.e("@@@ requireConfirm", "requireConfirm ... ${userData?.site?.requireConfirm!!}")
                showIosDialogPpe(getString(R.string.are_you_sure_you_wear_ppe))
            } else {
                Log.e("@@@ requireConfirm", "requireConfirm ... ${userData?.site?.requireConfirm!!}")
                manageSnooze()
            }
        }

        logout.setOnClickListener {
            showIosDialog(
                "Are you sure you want to logout?"
            )
        }

        ringDevice.setOnClickListener({
            ringDevice_aks()
        })

        // pairBeacon goes through a confirmation first, because reconnectFunctionality finishes
        // this screen.
        pairBeacon.setOnClickListener({
            reconnect_aks()
        })



        val builder = Notification.Builder(this)
        builder.setSmallIcon(R.drawable.applogoicon)
        builder.setContentTitle("Scanning for Beacons")

        // From Android O a notification must name a channel, so on those versions the channel is
        // created and attached to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "My Notification Channel ID",
                "My Notification Name", NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "My Notification Channel Description"
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId(channel.id)
        }

        // Unless the screen was opened from the config screen, any live connection is dropped, and
        // 10 s later the send_data flow starts: connect, then read records and upload.
        if (!fromConfigScreen){
            showProgress()
            disconnectBeacon()
            Handler().postDelayed({
                setActionToPerform("send_data")
                connectToBeaconFunctionality()
            }, 10000)
        }


        lastUpdated_textView.text = ""
        macAddress_textView.text = "Beacon MAC : "
        // readPref returns an empty string when no MAC is stored, so the label then shows only its
        // prefix.
        if (readPref("MAC_Address") != null){
            macAddress_textView.text = "Beacon MAC : ${readPref("MAC_Address")}"
        }
    }

    // Starts the connect and, 8 s later, hides progress and shows the pairing-failed dialog if no
    // beacon was picked. The check looks only at mBeacon: a beacon that was found but failed to
    // connect does not trigger the dialog, and an mBeacon left from an earlier lookup also counts
    // as found.
    internal fun connectToBeaconFunctionality(){
        connectToKBeacon()

        Handler().postDelayed({
            hideProgress()
            if (getMBeacon() == null){
                beaconPairingFailed_aks()
            }
        }, 8000)
    }

    internal fun disconnectBeacon(){
        // Only a connected beacon is disconnected.
        if (getMBeacon() != null && getMBeacon()!!.state == KBeacon.STATE_CONNECTED){
            getMBeacon()?.disconnect()
        }
    }

    // The dialog cannot be cancelled, so the user must choose one of the two buttons. Both go to
    // BeaconPairingFailedDialogListener, which receives the button that was pressed.
    private fun beaconPairingFailed_aks() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Can't connect to Beacon device")
        builder.setMessage("You can try again to connect or you can go to Beacon Pairing screen to pair your device from there")
        val dialogClickListener = BeaconPairingFailedDialogListener(this)
        builder.setPositiveButton("Try again", dialogClickListener)
        builder.setNegativeButton("Go to Pairing screen", dialogClickListener)
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    // Called from the YES button of reconnect_aks. It drops the connection and stores false under
    // Constant.config, then 1 s later opens ConfigActivity and finishes this screen, so this
    // screen is gone from the back stack.
    internal fun reconnectFunctionality(){
        disconnectBeacon()
        showProgress()
        writePref(Constant.config, false.toString())
        Handler().postDelayed({
            hideProgress()
            startActivity(Intent(this, ConfigActivity::class.java))
            finish()
        }, 1000)
    }

    // One connection-state delegate is shared by every connectEnhanced call here (stored password,
    // looked-up password, typed password), so connection events reach the same handler whichever
    // path started them.
    private val mBeaconConnEvtCallback: KBeacon.ConnStateDelegate = BeaconConnStateCallback(this)

    // Picks the scanned beacon whose MAC equals the stored one and starts connectEnhanced with a
    // 20 * 1000 = 20000 timeout and the phone's current UTC seconds in KBConnPara. If nothing has
    // been scanned yet, it toasts and returns with mBeacon unchanged. A false return from
    // connectEnhanced means no connection attempt was started.
    private fun connectToKBeacon() {
        var mac = ""
        if (readPref("MAC_Address") != null) {
            mac = readPref("MAC_Address")
        } else {
            hideProgress()
            reconnect_aks()
        }

        if (macList.size != 0) {
            // This is an exact string comparison, so the stored MAC must be written exactly as
            // KBeacon.mac reports it; an empty stored MAC matches nothing and leaves mBeacon null.
            mBeacon = finalBeaconsArray.firstOrNull { it.mac == mac }
            Log.i("History", "First or Null result ${mBeacon}")
        } else {
            toastShow("No Beacon Found with that Mac address")
            return
        }


        if (mBeacon != null) {
            showProgress()
            // Recorded so that tryToReconnect can look up the password for this MAC.
            mCurrentConnectingDevMac = mBeacon!!.mac
            var beaconpassword = getDefaultBeaconPassword()
            var connPara: KBConnPara = KBConnPara()
            connPara.utcTime = UTCTime.getUTCTimeSeconds()
            if (!mBeacon!!.connectEnhanced(
                    beaconpassword,
                    20 * 1000,
                    connPara,
                    mBeaconConnEvtCallback
                )
            ) {
                toastShow("Device is busy, please try again later")
            }
        } else {
            toastShow("Beacon is null")
        }
    }

    // Same flow as the automatic one in onCreate, but with a 2 s delay; it relies on scanning
    // having already filled finalBeaconsArray.
    private fun manageSnooze() {
        isVibrate = false
        Log.i(TAG, "Clicked snooze ")
        showProgress()
        disconnectBeacon()
        Handler().postDelayed({
            setActionToPerform("send_data")
            connectToBeaconFunctionality()
        }, 2000)
    }

    // The Close button dismisses the dialog and immediately builds the same dialog again, so the
    // only way out is Try Again, which is handled by ShowIosDialogReconnectListener.
    fun showIosDialog_reconnect(titleText: String){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.logout_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textViewNo: TextView = dialog.findViewById(R.id.ios_text_logout)
        val titleView: TextView = dialog.findViewById(R.id.label_logout)
        val cancel: TextView = dialog.findViewById(R.id.ios_cancel)
        val logout: TextView = dialog.findViewById(R.id.ios_logout)
        textViewNo.text = "\nWe are unable to connect to your Beacon device. Please check the following points and try again : \n\n -" +
                " Check that your Beacon device is turned on. \n - Check that the Bluetooth of your phone is switched on."
        titleView.text = "$titleText"
        cancel.text = "Try Again"
        logout.text = "Close"
        cancel.setOnClickListener(ShowIosDialogReconnectListener(this, dialog))
        logout.setOnClickListener {
            dialog.dismiss()
            showIosDialog_reconnect(titleText)
        }
        dialog.show()
    }

    // Runs only while connected, otherwise nothing happens. It drops records from an earlier run,
    // then asks the beacon for its record count, which StartReadFirstPageCallback turns into the
    // first record read or the no-record path.
    internal fun startReadFirstPage_aks() {
            if (getMBeacon() != null && getMBeacon()!!.state == KBeacon.STATE_CONNECTED)
            {
                mNBRecordList = arrayListOf()
                mSensorDataMsg.readSensorDataInfo(
                    mBeacon,
                    StartReadFirstPageCallback(this)
                )
            }
    }

    // Reads one record (readRecordNum = 1) starting at nReadRcdNo. StartReadNextRecordPageCallback
    // appends it and calls back with mTotalRecordNum minus the records held. Example: with 3
    // records the reads start at 3, then 2, then 1, until the beacon reports a next number of -1,
    // 0 or above 100000. If the beacon has disconnected meanwhile, the chain stops silently.
    internal fun startReadNextRecordPage_aks(nReadRcdNo: Long) {
            if (getMBeacon() != null && getMBeacon()!!.state == KBeacon.STATE_CONNECTED)
            {
                var readRecordNum = 1
                mSensorDataMsg.readSensorRecord(
                    mBeacon,
                    nReadRcdNo,
                    readRecordNum,
                    60,
                    StartReadNextRecordPageCallback(this)
                )
            }
    }

    // Turns each record into a ContactRequest.Contact, writes them to dataFile.csv in the app's
    // files directory, and 2 s later hands off to SendDataToServerTask. With no records it only
    // disconnects, after 1 s.
    internal fun sendDataToServer_aks(){
        if (mNBRecordList.size>0) {
            // Reloaded so that the ids match the login stored now; the casts to String below throw
            // if the user or its ids are null.
            userData = Gson().fromJson(
                readPref(Constant.userData),
                LoginResponse::class.java
            )
            val data = ContactRequest()
            val inOut = ArrayList<ContactRequest.Contact>()


            for (item in mNBRecordList) {
                // Every element must be a KBProximityRecord, otherwise the cast throws.
                item as KBProximityRecord
                val value = ContactRequest.Contact()
                value.pUserId = userData?.user?.id as String
                value.pInternalId = userData?.user?.internalId as String
                value.sUserId = item.mMinorID.toString()
                value.sMajorId = item.mMajorID.toString()
                // Start and end time both take the record's nearby UTC time; the duration goes
                // into totalContactTime.
                value.contactedTime = item.mNearbyUtcTime.toString()
                value.endContactTime = item.mNearbyUtcTime.toString()
                value.totalContactTime = item.mNearbyTime.toString()
                inOut.add(value)
            }


            if (inOut.size > 0) {
                var fileWriter: FileWriter? = null
                try {
                    val path: String = App.context!!.filesDir.path + "/dataFile.csv"
                    // FileWriter without append truncates the file, so it holds only this batch: a
                    // header row, then one comma-separated row per contact.
                    fileWriter = FileWriter(path)
                    fileWriter.flush()
                    fileWriter.append("p_userId,p_internalId,s_userId,s_majorId,contactedTime,endContactTime,totalContactTime")
                    fileWriter.append('\n')
                    for (contact in inOut) {
                        fileWriter.append((contact.pUserId))
                        fileWriter.append(',')
                        fileWriter.append(contact.pInternalId)
                        fileWriter.append(',')
                        fileWriter.append(contact.sUserId)
                        fileWriter.append(',')
                        fileWriter.append(contact.sMajorId)
                        fileWriter.append(',')
                        fileWriter.append(contact.contactedTime)
                        fileWriter.append(',')
                        fileWriter.append(contact.endContactTime)
                        fileWriter.append(',')
                        fileWriter.append(contact.totalContactTime)
                        fileWriter.append('\n')
                        Log.d("Contact", "Contact$contact")
                    }
                    println("Write CSV successfully!")
                } catch (e: Exception) {
                    println("Writing CSV error!")
                    e.printStackTrace()
                } finally {
                    try {
                        fileWriter?.close()
                    } catch (e: IOException) {
                        println("Flushing/closing error!")
                        e.printStackTrace()
                    }
                }


                // The writer passed here is already closed by the finally block; the task also
                // receives the request object and the contact list.
                Handler().postDelayed(SendDataToServerTask(this, fileWriter, data, inOut), 2000)
            }
        } else {
            Handler().postDelayed({
                disconnectBeacon()
            }, 1000)
        }

    }

    // Wipes the records stored on the beacon through the shared KBProximityDataMsg;
    // ClearBeaconDataReadCallback receives the outcome.
    internal fun clearBeaconDataFunctionality_aks(){
        Log.i("DELETE","Getting ready to delete data")
        mSensorDataMsg.clearSensorRecord(mBeacon, ClearBeaconDataReadCallback(this))
    }

    // Ring flow: disconnect, then 2 s later connect with actionToPerform set to ring, so that
    // UpdateDevicePasswordRetry ends in ringFunctionality.
    private fun ringDevice_aks() {
        showProgress()
        disconnectBeacon()

        Handler().postDelayed({
            setActionToPerform("ring")
            connectToBeaconFunctionality()
        }, 2000)
    }

    // Reached after a connect whose actionToPerform is not send_data; mBeacon!! throws if no
    // beacon was picked. Beep support is read from the common configuration before any command is
    // sent.
    internal fun ringFunctionality(){
        Log.i("AKS ring","initiating 2")
        if (!mBeacon!!.isConnected) {
            toastShow("Beacon not connected")
            return
        }

        val cfgCommon =
            mBeacon!!.getConfigruationByType(32) as KBCfgCommon
        if ((cfgCommon.isSupportBeep()) == false) {
            toastShow("Device does not support ring feature")
            return
        }

        Log.i("AKS ring","initiating 3")
        // beep parameters sent to the beacon
        val cmdPara = HashMap<String, Any>()
        cmdPara["msg"] = "ring"
        cmdPara["ringTime"] = (10 * 1000)
        cmdPara["ringType"] = 2
        cmdPara["ledOn"] = 200
        cmdPara["ledOff"] = 1800
        // On success the beacon is disconnected straight away. On failure it stays connected and
        // the error code is shown, where error!! throws if the library passes null.
        mBeacon!!.sendCommand(cmdPara, object : KBeacon.ActionCallback {
            override fun onActionComplete(bConfigSuccess: Boolean, error: KBException?) {
                Log.i("AKS ring","initiating 4")
                Log.d(TAG, "AKS RING mBeacon:${mBeacon}")
                Log.d(TAG, "AKS RING cmdPara:${cmdPara}")
                Log.d(TAG, "AKS RING bConfigSuccess:${bConfigSuccess}")
                Log.d(TAG, "AKS RING error:${error}")
                if (bConfigSuccess) {
                    Log.i("AKS ring","initiating 5")
                    toastShow("send command to beacon success")
                    disconnectBeacon()
                } else {
                    Log.i("AKS ring","initiating 6")
                    toastShow("send command to beacon error:" + error!!.errorCode)
                }
            }
        })
    }

    // YES leads to reconnectFunctionality; NO only closes the dialog, since AlertDialog buttons
    // dismiss it by themselves.
    private fun reconnect_aks() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Reconnect to Beacon device")
        builder.setMessage("You will loose the connection with your existing Beacon device and will be directed to a screen where you can pair to your Beacon device")
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                       reconnectFunctionality()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        // Do nothing with the dialog
                    }
                }
            }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    // Writes defaultBeaconPassword to the beacon through a one-item modifyConfig, after which
    // UpdateDevicePasswordCallback continues with the read or ring step. It returns silently when
    // the beacon is not connected, so that step never runs. If the password setter throws, the
    // toast appears but the config is still sent.
    internal fun updateDevicePassword(beacon: KBeacon) {
        if (!beacon.isConnected) {
            return
        }
        val kbCfg = KBCfgCommon()
        try {
            kbCfg.password = defaultBeaconPassword
        } catch (e: KBException) {
            toastShow("input data invalid")
            e.printStackTrace()
        }
        val cfgList = java.util.ArrayList<KBCfgBase>(1)
        cfgList.add(kbCfg)
        showProgress()
        beacon.modifyConfig(cfgList, UpdateDevicePasswordCallback(this))
    }

    // Connects again with the password mPrefMgr returns for mCurrentConnectingDevMac, so
    // connectToKBeacon must have run first; it uses the same 20000 timeout and the shared
    // delegate. mBeacon!! throws when no beacon was picked.
    internal fun tryToReconnect() {
        val cachedPwd = mPrefMgr?.getSingleBeaconPassword(mCurrentConnectingDevMac)
        var connPara: KBConnPara = KBConnPara()
        connPara.utcTime = UTCTime.getUTCTimeSeconds()
        if (!mBeacon!!.connectEnhanced(cachedPwd, 20 * 1000, connPara, mBeaconConnEvtCallback)) {
            toastShow("Device is busy, please try again later")
        }
    }

    // The typed password is trimmed and must be 8 to 16 characters long. A 7-character entry
    // toasts and opens a new dialog, while a 12-character one is used for connectEnhanced. Cancel
    // leads to the reconnect prompt instead.
    internal fun showPasswordInputDlg() {
        val editTextField = EditText(this)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Auth failed")
        builder.setMessage("Please enter beacon password or contact your site administrator")
        builder.setView(editTextField)

        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        var strPwd = editTextField.text.toString().trim()
                        if (strPwd.length < 8 || strPwd.length > 16) {
                            toastShow("Password should be of 8~16 characters")
                            showPasswordInputDlg()
                            return@OnClickListener
                        }
                        showProgress()
                        var connPara: KBConnPara = KBConnPara()
                        connPara.utcTime = UTCTime.getUTCTimeSeconds()
                        if (!mBeacon!!.connectEnhanced(
                                strPwd,
                                20 * 1000,
                                connPara,
                                mBeaconConnEvtCallback
                            )
                        ) {
                            toastShow("Device is busy, please try again later")
                            return@OnClickListener
                        }
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        reconnect_aks()
                    }
                }
            }
        builder.setPositiveButton("OK", dialogClickListener)
        builder.setNegativeButton("Cancel", dialogClickListener)

        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    fun getBeaconMgrDeletate(): KBeaconsMgr.KBeaconMgrDelegate {
        return mBeaconsMgrDelegate
    }

    fun setBeaconMgrDeletate(beaconMgrDeletate: KBeaconsMgr.KBeaconMgrDelegate) {
        mBeaconsMgrDelegate = beaconMgrDeletate
    }

    // Scan listener: collects discovered beacons and reports BLE state changes and scan failures
    private var mBeaconsMgrDelegate: KBeaconsMgr.KBeaconMgrDelegate = object : KBeaconsMgr.KBeaconMgrDelegate {
        override fun onBeaconDiscovered(beacons: Array<KBeacon>) {
            for (beacon in beacons) {
                for (adv in beacon.allAdvPackets()) {
                    when (adv.advType) {
                        4 -> {
                            val advIBeacon = adv as KBAdvPacketIBeacon
                        }
                        8 -> {
                            val advEddyTLM = adv as KBAdvPacketEddyTLM
                            Log.v(TAG, "TLM battery:" + advEddyTLM.batteryLevel)
                            Log.v(TAG, "TLM Temperature:" + advEddyTLM.temperature)
                            Log.v(TAG, "TLM adv count:" + advEddyTLM.advCount)
                        }
                    }
                }
                mBeaconsDictory!![beacon.mac] = beacon
            }
            if (mBeaconsDictory!!.size > 0) {
                mBeaconsArray.addAll(mBeaconsDictory?.values!!)
                for (i in mBeaconsArray.indices) {
                    // Only MACs not yet in macList are added, so finalBeaconsArray gets each
                    // beacon once, and every newly seen MAC is shown in a toast.
                    if (mBeaconsArray[i].mac !in macList){
                        toastShow(mBeaconsArray[i].mac)
                        finalBeaconsArray.add(mBeaconsArray[i])
                        macList.add(mBeaconsArray[i].mac)
                    }
                    }

                }
        }

        override fun onCentralBleStateChang(nNewState: Int) {
            if (nNewState == 1) {
                Log.e(TAG, "BLE function is power off")
            } else if (nNewState == 0) {
                Log.e(TAG, "BLE function is power on")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            if (mScanFailedContinueNum >= MAX_ERROR_SCAN_NUMBER) {
                toastShow("scan encount error, error time:$mScanFailedContinueNum")
            }
            mScanFailedContinueNum++
        }
    }

    // Passes each broadcast it receives to updateGUI; intent!! throws on a null intent.
    private val br: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateGUI(intent!!)
        }
    }

    // Reloads the settings and applies the snooze lock stored under Constant.startTime. A stored 0
    // (nothing saved) changes nothing. When getDuration(now, start) is 1 or more, snooze becomes
    // clickable; otherwise it is disabled and the remainder is shown, so a duration of 0 gives "10
    // min left".
    override fun onResume() {
        super.onResume()
        settingModel =
            Gson().fromJson(
                readPref(Constant.settingData),
                SettingModel::class.java
            ) ?: SettingModel()
        saveTime = readPref(Constant.startTime, 0L.toString()).toLong()
        if (saveTime > 0L) {
            if (getDuration(Date(System.currentTimeMillis()), Date(saveTime)) >= 1L) {
                isVibrate = false
                snooze.isClickable = true
            } else {
                isVibrate = false
                snooze.isClickable = false
                toast(this, "${10 - getDuration(Date(System.currentTimeMillis()), Date(saveTime))} min left")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mBeaconManager?.unbind(this)
        beaconTransmitter?.stopAdvertising()
    }

    // Drops the beacons the shared KBeaconsMgr holds, along with the AltBeacon binding and any
    // advertising.
    override fun onDestroy() {
        super.onDestroy()
        mBeaconsMgr!!.clearBeacons()
        mBeaconManager?.unbind(this)
        beaconTransmitter?.stopAdvertising()
    }

    // Scanning is started only by onCreate's delayed task, so after onStop nothing in this class
    // turns it back on.
    override fun onStop() {
        super.onStop()
        mBeaconsMgr!!.stopScanning()
    }

    // Synchronized on the activity. It returns unless the given beacon is connected, then reads
    // the record count of selectedBeacon and sets mTotalRecordNum, treating -1 the same as 0 and
    // then also marking the read complete.
    @Synchronized
    fun getHistoryRecords(mBeacon: KBeacon) {
                if (!mBeacon.isConnected) {
                    return
                }
                mSensorDataMsg.readSensorDataInfo(selectedBeacon, object : KBSensorDataMsgBase.ReadSensorCallback {
                    override fun onReadComplete(success: Boolean, result: Any?, e: KBException?) {
                        if (!success) {
                            Log.i("History", "Couldnt send config")
                            return
                        }

                        // total number of records stored in the history
                        val rsp = result as KBProximityDataMsg.ReadSensorInfoRsp

                        if (rsp.readInfoRecordNumber.toInt() == -1 || rsp.readInfoRecordNumber == 0) {
                            mTotalRecordNum = 0
                            mReadRecordComplete = true
                            Log.e("History", "NO DATA")


                            ringBeacon()
                        } else {
                            mTotalRecordNum = rsp.readInfoRecordNumber.toInt()
                            ringBeacon()
                            Log.e("TOTAL", "The number of records in the history is $mTotalRecordNum")
                            Log.e("TOTAL", "The number of records in the history is $rsp")
                        }
                    }
                })
    }

    open fun toastShow(strMsg: String?) {
        val toast = Toast.makeText(this, strMsg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    // Convert milliseconds value to Min:Sec format
    private fun millisecondsToTime(milliseconds: Long): String {
        // Example: 125000 gives 125 s, which is 2 minutes with 5 left over, padded to "2:05".
        // Seconds modulo 60 never exceed two digits, so the substring branch keeps them as they
        // are.
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        var strSeconds = (seconds % 60).toString()
        strSeconds = if (strSeconds.length >= 2) strSeconds.substring(0, 2) else "0$strSeconds"
        return "$minutes:$strSeconds"
    }

    // Update UI
    fun updateGUI(intent: Intent) {
        if (intent.extras != null) {
            // countdown defaults to 0, which counts as finished. Above 1000 left, snooze stays
            // disabled; at 1000 or below it becomes clickable. Both cases store false under
            // ISVIBRATE in Paper.
            val millisUntilFinished = intent.getLongExtra("countdown",0)
            Toast.makeText(this,millisecondsToTime(millisUntilFinished),Toast.LENGTH_SHORT).show()
            if (millisUntilFinished > 1000) {
                Paper.book().write(Constant.ISVIBRATE,"false")
                isVibrate = false
                snooze.isClickable = false
            } else {
                Paper.book().write(Constant.ISVIBRATE,"false")
                isVibrate = false
                snooze.isClickable = true
            }
        }
    }


    private fun checkBt() {
        // ask the user to enable bluetooth unless it is already enabled
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter, meaning the device has no Bluetooth, also leads to the enable request.
        if (mBtAdapter == null || !mBtAdapter!!.isEnabled) {

            val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBT, REQUEST_ENABLE_BT)
        }
    }

    // The view named cancel is the confirm action and runs manageSnooze before dismissing; the
    // view named logout only closes the dialog.
    private fun showIosDialogPpe(msg: String){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.logout_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var title = getString(R.string.app_name)
        val textViewNo: TextView = dialog.findViewById(R.id.ios_text_logout)
        val titleView: TextView = dialog.findViewById(R.id.label_logout)
        val cancel: TextView = dialog.findViewById(R.id.ios_cancel)
        val logout: TextView = dialog.findViewById(R.id.ios_logout)

        titleView.text = "$title"
        textViewNo.text = msg

        cancel.setOnClickListener {
            manageSnooze()
            dialog.dismiss()
        }
        logout.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    // Logout confirmation, where the view named cancel confirms. It disconnects, stops the
    // AltBeacon binding and advertising, deletes the Paper user data, clears the last-upload text
    // and the config flag, then opens LoginActivity and finishes.
    fun showIosDialog(msg: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.logout_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textViewNo: TextView = dialog.findViewById(R.id.ios_text_logout)
        val cancel: TextView = dialog.findViewById(R.id.ios_cancel)
        val logout: TextView = dialog.findViewById(R.id.ios_logout)
        textViewNo.text = msg
        cancel.setOnClickListener {
            disconnectBeacon()
            beaconManager!!.unbind(this)
            beaconTransmitter?.stopAdvertising()
            Paper.book().delete("user")
            Paper.book().delete("myrssi")
            writePref("lastDataUploadedDateTimeString", "")
            // The stored user is overwritten with an empty LoginResponse instead of being removed,
            // so a later parse yields a default object and not null.
            writePref(Constant.userData, Gson().toJson(LoginResponse()))
            //Disable Accessing Table In pairing screen
            writePref(Constant.config, false.toString())

            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        logout.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    // Uploads only when isNetworkAvailable reports a connection. Success and error are only
    // logged; offline, the wentwrong alert is shown and nothing is retried.
    private fun performSendDataToServer(data: ContactRequest) {
        if (isNetworkAvailable()) {
            RetroUtils.beaconUserApi(data,
                { Log.d("responseBody", it.toString()) },
                { Log.d("error", it.toString()) })
        } else {
            val msg = getString(R.string.wentwrong)
            iosAlert(msg,this@Main2Activity)
        }
    }

    // Same pattern as performSendDataToServer, for a SnoozeRequest sent through sendSnoozeDataApi.
    private fun performSendDataToServerOfSnooze(data: SnoozeRequest) {
        if (isNetworkAvailable()) {
            RetroUtils.sendSnoozeDataApi(data,
                { Log.d("responseBody", it.toString()) },
                { Log.d("error", it.toString()) })
        } else {
            val msg = getString(R.string.wentwrong)
            iosAlert(msg,this@Main2Activity)
        }
    }

    private fun ringBeacon(){
    }

    // Logout stores an empty string under this key, which blanks the label; any other stored value
    // is shown under "Last uploaded at".
    internal fun checkLastUploadedDateAndTime() {
        if (readPref("lastDataUploadedDateTimeString") != null){
            if (readPref("lastDataUploadedDateTimeString") != ""){
                lastUpdated_textView.text = "Last uploaded at\n${readPref("lastDataUploadedDateTimeString")}"
            }else{
                lastUpdated_textView.text = ""
            }
        }else{
            lastUpdated_textView.text = ""
        }
    }

    // Required by BeaconConsumer; nothing happens when the AltBeacon service binds.
    override fun onBeaconServiceConnect() {
    }

}

/**
 * Private to this file with an empty body, so any call in this file that resolves to this
 * signature does nothing.
 */
private fun FusedLocationProviderApi.requestLocationUpdates(googleApiClient: GoogleApiClient, locationRequest: LocationRequest, locationListener: LocationListener) {

}
