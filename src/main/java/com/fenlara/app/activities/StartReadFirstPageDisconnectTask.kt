package com.fenlara.app.activities

/**
 * Delayed task of [StartReadFirstPageListener]: disconnect from the beacon.
 */
internal class StartReadFirstPageDisconnectTask(
    private val listener: StartReadFirstPageListener
) : Runnable {
    override fun run() {
        // This only disconnects; it sets no action and starts no reconnect.
        listener.activity.disconnectBeacon()
    }
}
