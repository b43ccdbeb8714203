/*
 * Handles the record-count answer from startReadFirstPage_aks. A failed read disconnects and runs
 * StartReadFirstPageConnectTask 2 s later; retryConnection, shared with the next-page callback,
 * allows two such retries before it resets and the reconnect dialog appears. A valid count starts
 * the record-by-record read from that count, while -1 or 0 marks the read complete and schedules
 * StartReadFirstPageDisconnectTask after 1 s.
 */
package com.fenlara.app.activities

import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBSensorPackage.KBProximityDataMsg
import com.kbeacon.kbeaconlib.KBSensorPackage.KBSensorDataMsgBase

class StartReadFirstPageCallback(var activity: Main2Activity) : KBSensorDataMsgBase.ReadSensorCallback {

    override fun onReadComplete(success: Boolean, result: Any?, e: KBException?) {
        if (!success) {
            if (activity.retryConnection < 2) {
                activity.retryConnection++
                activity.showProgress()

                activity.disconnectBeacon()
                android.os.Handler().postDelayed(StartReadFirstPageConnectTask(this), 2000)
            } else {
                activity.retryConnection = 0
                activity.hideProgress()
                activity.showIosDialog_reconnect("Error occurred : startReadFirstPage")
            }
            return
        }

        activity.retryConnection = 0
        val rsp = result as KBProximityDataMsg.ReadSensorInfoRsp
        // Example: a count of 4 sets mTotalRecordNum to 4 and starts reading at record 4.
        if (rsp.readInfoRecordNumber.toInt() != -1 && rsp.readInfoRecordNumber != 0) {
            activity.mTotalRecordNum = rsp.readInfoRecordNumber.toInt()
            activity.toastShow("Total Records found: " + activity.mTotalRecordNum)

            activity.temp_readDataNextNum = 0
            activity.startReadNextRecordPage_aks(rsp.readInfoRecordNumber.toLong())
        } else {
            activity.mTotalRecordNum = 0
            activity.mReadRecordComplete = true
            activity.toastShow("No record found")
            activity.hideProgress()

            android.os.Handler().postDelayed(StartReadFirstPageDisconnectTask(this), 1000)
        }
    }
}
