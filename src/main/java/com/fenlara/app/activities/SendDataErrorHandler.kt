package com.fenlara.app.activities

import android.util.Log
import com.fenlara.app.utils.ErrorMessage

/**
 * Error callback of the upload issued by [SendDataToServerTask.run]: logs
 * the error and toasts.
 */
internal class SendDataErrorHandler(
    private val task: SendDataToServerTask
) : (ErrorMessage) -> Unit {

    override fun invoke(response: ErrorMessage) {
        Log.i("DATA SEND API error", "Data sent to server error$response")
        // Beacon data is kept on error; only the success handler clears it.
        task.activity.toastShow("Error while sending data to server")
    }
}
