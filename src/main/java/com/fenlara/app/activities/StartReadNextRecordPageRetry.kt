/*
 * Posted 2 s after a failed record-page read; it restores send_data and runs the whole connect
 * flow again.
 */
package com.fenlara.app.activities

class StartReadNextRecordPageRetry(private val callback: StartReadNextRecordPageCallback) : Runnable {

    override fun run() {
        callback.activity.actionToPerform = "send_data"
        callback.activity.connectToBeaconFunctionality()
    }
}
