package com.fenlara.app.activities

import android.app.Dialog
import android.view.View

/**
 * Click listener of the dialog shown by `Main2Activity.showIosDialogPpe`:
 * simply dismiss the dialog.
 */
internal class ShowIosDialogPpeDismissListener(
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only the dialog passed in is dismissed; nothing else changes.
        dialog.dismiss()
    }
}
