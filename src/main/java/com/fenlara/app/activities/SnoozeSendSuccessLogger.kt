package com.fenlara.app.activities

import android.util.Log

/**
 * Success callback of `Main2Activity.performSendDataToServerOfSnooze`. Simply
 * logs a confirmation ("Ho Gaya" — "it's done").
 */
internal object SnoozeSendSuccessLogger : (Void) -> Unit {
    override fun invoke(response: Void) {
        // Uses the same tag and text as PerformSendSuccessLogger.
        Log.d("taggg", "Ho Gaya")
    }
}
