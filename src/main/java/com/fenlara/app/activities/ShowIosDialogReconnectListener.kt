package com.fenlara.app.activities

import android.app.Dialog
import android.os.Handler
import android.view.View

/**
 * Click listener of the dialog shown by `Main2Activity.showIosDialog_reconnect`:
 * dismiss the dialog, show spinner, disconnect, then (after 2 s, via
 * [ReconnectSetActionTask]) set the action to send_data and reconnect.
 */
internal class ShowIosDialogReconnectListener(
    internal val activity: Main2Activity,
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The dialog is dismissed before the spinner appears.
        dialog.dismiss()
        activity.showProgress()
        activity.disconnectBeacon()
        // The 2 s delay separates the disconnect from the next connect attempt.
        Handler().postDelayed(ReconnectSetActionTask(this), 2000L)
    }
}
