package com.fenlara.app.activities

/**
 * Delayed follow-up of [BeaconPairingFailedDialogListener]: once the beacon
 * has been disconnected, connect to it again.
 */
internal class BeaconPairingFailedReconnectTask(
    private val listener: BeaconPairingFailedDialogListener
) : Runnable {
    override fun run() {
        // The activity is reached through the listener that posted this task.
        listener.activity.connectToBeaconFunctionality()
    }
}
