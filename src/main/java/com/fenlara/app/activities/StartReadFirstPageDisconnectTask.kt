package com.fenlara.app.activities

/**
 * Delayed task of [StartReadFirstPageCallback]: disconnect from the beacon.
 */
internal class StartReadFirstPageDisconnectTask(
    private val listener: StartReadFirstPageCallback
) : Runnable {
    override fun run() {
        // This only disconnects; it sets no action and starts no reconnect.
        listener.activity.disconnectBeacon()
    }
}
