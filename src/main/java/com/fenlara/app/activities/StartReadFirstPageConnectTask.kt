package com.fenlara.app.activities

/**
 * Delayed task of [StartReadFirstPageListener]: set the pending action to
 * "send_data", then connect.
 */
internal class StartReadFirstPageConnectTask(
    private val listener: StartReadFirstPageListener
) : Runnable {
    override fun run() {
        // Same order as ReconnectSetActionTask: set the action first, then connect.
        listener.activity.setActionToPerform("send_data")
        listener.activity.connectToBeaconFunctionality()
    }
}
