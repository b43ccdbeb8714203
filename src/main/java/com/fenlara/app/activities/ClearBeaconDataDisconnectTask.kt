package com.fenlara.app.activities

/**
 * Delayed follow-up of [ClearBeaconDataReadCallback]: disconnect from the
 * beacon once its data has been deleted.
 */
internal class ClearBeaconDataDisconnectTask(
    private val callback: ClearBeaconDataReadCallback
) : Runnable {
    override fun run() {
        // Posted only from the success path, 1 s after the toast.
        callback.activity.disconnectBeacon()
    }
}
