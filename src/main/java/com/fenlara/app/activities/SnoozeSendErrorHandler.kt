package com.fenlara.app.activities

import com.fenlara.app.utils.ErrorMessage

/**
 * Error callback of `Main2Activity.performSendDataToServerOfSnooze`.
 * Intentionally empty.
 */
internal object SnoozeSendErrorHandler : (ErrorMessage) -> Unit {
    /**
     * Errors are swallowed, so no failure is reported from here.
     */
    override fun invoke(errorResponse: ErrorMessage) {
    }
}
