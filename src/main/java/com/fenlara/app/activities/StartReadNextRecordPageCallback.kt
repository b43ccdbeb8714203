package com.fenlara.app.activities

import android.util.Log
import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBSensorPackage.KBProximityDataMsg
import com.kbeacon.kbeaconlib.KBSensorPackage.KBSensorDataMsgBase

/**
 * Callback for reading the next page of beacon records
 */

class StartReadNextRecordPageCallback(var activity: Main2Activity) : KBSensorDataMsgBase.ReadSensorCallback {

    override fun onReadComplete(success: Boolean, result: Any?, e: KBException?) {
        if (!success) {
            // Same two-retry rule as the first-page read, using the same counter on the activity.
            if (activity.retryConnection < 2) {
                activity.retryConnection++
                activity.showProgress()

                activity.disconnectBeacon()
                android.os.Handler().postDelayed(StartReadNextRecordPageRetry(this), 2000)
            } else {
                activity.retryConnection = 0
                activity.hideProgress()
                activity.showIosDialog_reconnect("Error occurred : startReadNextRecordPage")
            }
            return
        }

        activity.retryConnection = 0
        val rsp = result as KBProximityDataMsg.ReadSensorDataRsp

        //merge the records to total list which has already been received
        activity.mNBRecordList.addAll(rsp.readDataRspNearbyList)

        activity.toastShow("Total Records: ${activity.mTotalRecordNum}Records processed: ${activity.mNBRecordList.size}")

        //check if there is a new record
        Log.i("History","Next record Num: " + rsp.readDataNextNum)
        // A next number of -1, 0 or above 100000 ends paging; any other value means more records
        // remain.
        if (rsp.readDataNextNum == -1L || rsp.readDataNextNum == 0L || rsp.readDataNextNum!! > 100000L) {
            //no more records, start to send the data to the server
            activity.mReadNextRecordPos = 0
            activity.mReadRecordComplete = true

            activity.toastShow("All record read :" + activity.mNBRecordList.size)
            activity.iosAlert("All record read successfully", activity)
            activity.hideProgress();


            // The upload starts only after every page has been merged into mNBRecordList.
            activity.sendDataToServer_aks()
        } else {
            //there are more records, so continue read
            activity.temp_readDataNextNum = rsp.readDataNextNum!!
            // The position is the count still unread: 500 total with 200 merged gives 300.
            activity.mReadNextRecordPos = activity.mTotalRecordNum - activity.mNBRecordList.size
            activity.startReadNextRecordPage_aks(activity.mReadNextRecordPos.toLong())
        }
    }
}
