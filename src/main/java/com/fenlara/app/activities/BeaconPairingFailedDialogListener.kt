package com.fenlara.app.activities

import android.content.DialogInterface
import android.os.Handler

/**
 * Click handler of the dialog shown when pairing with a beacon failed.
 *
 * * Negative button (`BUTTON_NEGATIVE`) → [Main2Activity.reconnectFunctionality].
 * * Positive button (`BUTTON_POSITIVE`) → show spinner, disconnect the beacon, then
 *   (2 s later) connect again via [Main2Activity.connectToBeaconFunctionality].
 */
internal class BeaconPairingFailedDialogListener(
    internal val activity: Main2Activity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other button, such as the neutral one, is ignored.
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> activity.reconnectFunctionality()

            DialogInterface.BUTTON_POSITIVE -> {
                activity.showProgress()
                activity.disconnectBeacon()
                // Handler() binds to the calling thread's looper, so the reconnect runs 2 s later
                // on the same thread as this click.
                Handler().postDelayed(BeaconPairingFailedReconnectTask(this), 2000L)
            }

            else -> Unit
        }
    }
}
