package com.fenlara.app.activities

/**
 * Runs 1 s after the beacon reports it has connected: updates the password
 * of the connected beacon ([Main2Activity.mBeacon]).
 */
internal class BeaconConnUpdatePasswordTask(
    private val callback: BeaconConnStateCallback
) : Runnable {
    override fun run() {
        val activity = callback.activity
        // mBeacon must be non-null when this runs, or the !! throws.
        activity.updateDevicePassword(activity.mBeacon!!)
    }
}
