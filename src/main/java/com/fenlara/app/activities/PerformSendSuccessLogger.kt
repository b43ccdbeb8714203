package com.fenlara.app.activities

import android.util.Log
import com.fenlara.app.utils.SuccessMessage

/**
 * Success callback of `Main2Activity.performSendDataToServer`. Simply logs a
 * confirmation ("Ho Gaya" — "it's done").
 */
internal object PerformSendSuccessLogger : (SuccessMessage) -> Unit {
    override fun invoke(response: SuccessMessage) {
        // The response is ignored; only this log entry marks success.
        Log.d("taggg", "Ho Gaya")
    }
}
