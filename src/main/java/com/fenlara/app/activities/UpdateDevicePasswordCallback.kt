/*
 * Receives the modifyConfig result from updateDevicePassword. On success,
 * UpdateDevicePasswordRetry runs 1 s later; on failure, progress is hidden and the error code is
 * shown, where e!! throws if the library passes null.
 */
package com.fenlara.app.activities

import com.kbeacon.kbeaconlib.KBException
import com.kbeacon.kbeaconlib.KBeacon

class UpdateDevicePasswordCallback(var activity: Main2Activity) : KBeacon.ActionCallback {

    /**
     * This method is invoked after updateDevicePassword completes
     */
    override fun onActionComplete(success: Boolean, e: KBException?) {
        if (success) {
            android.os.Handler().postDelayed(UpdateDevicePasswordRetry(this), 1000)
        } else {
            activity.hideProgress()
            activity.toastShow("config failed for error:" + e!!.errorCode)
        }
    }
}
