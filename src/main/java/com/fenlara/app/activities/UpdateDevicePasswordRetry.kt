/*
 * Runs 1 s after the password config succeeds and picks the next step from actionToPerform.
 * send_data shows progress and starts startReadFirstPage_aks 1 s later; any other value calls
 * ringFunctionality after 1 s.
 */
package com.fenlara.app.activities

import android.os.Handler
import android.util.Log

class UpdateDevicePasswordRetry(private val callback: UpdateDevicePasswordCallback) : Runnable {

    override fun run() {
        callback.activity.hideProgress()
        if (callback.activity.actionToPerform == "send_data") {
            callback.activity.showProgress()
            Handler().postDelayed(Runnable { callback.activity.startReadFirstPage_aks() }, 1000)
        } else {
            Handler().postDelayed(Runnable {
                Log.i("AKS ring","initiating")
                callback.activity.ringFunctionality()
            }, 1000)
        }
    }
}
