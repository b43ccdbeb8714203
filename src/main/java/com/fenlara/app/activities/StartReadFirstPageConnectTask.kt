package com.fenlara.app.activities

/**
 * Delayed task of [StartReadFirstPageCallback]: set the pending action to
 * "send_data", then connect.
 */
internal class StartReadFirstPageConnectTask(
    private val listener: StartReadFirstPageCallback
) : Runnable {
    override fun run() {
        // Same order as ReconnectSetActionTask: set the action first, then connect.
        listener.activity.setActionToPerform("send_data")
        listener.activity.connectToBeaconFunctionality()
    }
}
