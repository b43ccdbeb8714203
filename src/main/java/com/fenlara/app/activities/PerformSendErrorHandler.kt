package com.fenlara.app.activities

import com.fenlara.app.utils.ErrorMessage

/**
 * Error callback of `Main2Activity.performSendDataToServer`. Intentionally empty.
 */
internal object PerformSendErrorHandler : (ErrorMessage) -> Unit {
    /**
     * Errors are swallowed here, with no log, toast or retry.
     */
    override fun invoke(errorResponse: ErrorMessage) {
    }
}
