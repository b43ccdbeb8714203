package com.fenlara.app.activities

/**
 * Runs 2 s after [Main2Activity.disconnectBeacon] from
 * [ShowIosDialogReconnectListener]: set the pending action to "send_data",
 * then connect.
 */
internal class ReconnectSetActionTask(
    private val listener: ShowIosDialogReconnectListener
) : Runnable {
    override fun run() {
        // The action is set before connecting, so it is in place when the connection starts.
        listener.activity.setActionToPerform("send_data")
        listener.activity.connectToBeaconFunctionality()
    }
}
