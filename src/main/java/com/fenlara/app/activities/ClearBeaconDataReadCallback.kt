package com.fenlara.app.activities

import android.os.Handler
import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBSensorPackage.KBSensorDataMsgBase

/**
 * `ReadSensorCallback` of the delete-data request issued by
 * [Main2Activity.clearBeaconDataFunctionality_aks].
 *
 * On success: reset the in-memory record buffer ([Main2Activity.mNBRecordList],
 * [Main2Activity.mReadNextRecordPos]) and the record counter
 * ([Main2Activity.mTotalRecordNum]), toast, then disconnect 1 s later.
 */
internal class ClearBeaconDataReadCallback(
    internal val activity: Main2Activity
) : KBSensorDataMsgBase.ReadSensorCallback {

    override fun onReadComplete(success: Boolean, data: Any?, error: KBException?) {
        // On failure, the record list, read position and counter are left as they were.
        if (!success) {
            activity.toastShow("Deleting data from device failed")
            return
        }

        // A new list replaces the old one instead of clearing it in place.
        activity.mNBRecordList = ArrayList()
        activity.mReadNextRecordPos = 0
        activity.mTotalRecordNum = 0

        activity.toastShow("Data deleted from device")

        // The disconnect is deferred 1 s, until after the reset and the toast.
        Handler().postDelayed(ClearBeaconDataDisconnectTask(this), 1000L)
    }
}
