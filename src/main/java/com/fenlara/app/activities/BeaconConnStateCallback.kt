/*
 * Turns connection-state changes of the beacon Main2Activity is targeting into spinner, toast and
 * log updates, and ignores callbacks for any other MAC. On connect it schedules a password update
 * one second later. A disconnect with reason code 6 retries once, and the next such disconnect
 * opens the password dialog.
 */
package com.fenlara.app.activities

import android.os.Handler
import android.util.Log
import com.kbeacon.kbeaconlib.KBeacon

/**
 * `KBeacon.ConnStateDelegate` that reacts to connection-state changes of the
 * beacon [Main2Activity] is connecting to.
 */
internal class BeaconConnStateCallback(
    internal val activity: Main2Activity
) : KBeacon.ConnStateDelegate {

    override fun onConnStateChange(beacon: KBeacon?, state: Int, reason: Int) {
        // Throws if the library passes a null beacon.
        val mac = beacon!!.getMac()
        if (activity.mCurrentConnectingDevMac == null || activity.mCurrentConnectingDevMac != mac) {
            // Callback for a beacon that isn't the current connection target.
            activity.hideProgress()
            return
        }

        when (state) {
            KBeacon.STATE_CONNECTING -> {
                activity.toastShow("Device start connecting")
                Log.v(Main2Activity.TAG, "device start connecting")
            }
            KBeacon.STATE_CONNECTED -> {
                activity.toastShow("Device has connected")
                Log.v(Main2Activity.TAG, "device has connected")
                // Handler() binds to the calling thread's Looper, and the task reads
                // activity.mBeacon with !!, so that field must be set by the time it runs.
                Handler().postDelayed(BeaconConnUpdatePasswordTask(this), 1000L)
            }
            KBeacon.STATE_DISCONNECTING -> {
                activity.showProgress()
                activity.toastShow("Device start disconnecting")
                Log.v(Main2Activity.TAG, "device start disconnecting")
            }
            KBeacon.STATE_DISCONNECTED -> {
                activity.hideProgress()
                when (reason) {
                    6 -> {
                        // Example: the first reason-6 disconnect makes the count 1 and reconnects.
                        // The second makes it 2, opens the dialog and resets to 0.
                        activity.numberOfConnectionFailedAttempts++
                        if (activity.numberOfConnectionFailedAttempts > 1) {
                            activity.showPasswordInputDlg()
                            activity.numberOfConnectionFailedAttempts = 0
                        } else {
                            activity.showProgress()
                            activity.tryToReconnect()
                        }
                    }
                    1 -> activity.toastShow("connection timeout")
                }
                // Logged for every disconnect reason, including ones not handled above.
                Log.e(Main2Activity.TAG, "device has disconnected:$reason")
            }
        }
    }
}
