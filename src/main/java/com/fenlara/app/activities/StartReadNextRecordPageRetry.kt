package com.fenlara.app.activities

class StartReadNextRecordPageRetry : Runnable {

    private val callback: StartReadNextRecordPageCallback

    constructor(callback: StartReadNextRecordPageCallback) {
        this.callback = callback
    }

    /**
     * The action is set before connecting because later steps branch on "send_data".
     */
    override fun run() {
        callback.activity.actionToPerform = "send_data"
        callback.activity.connectToBeaconFunctionality()
    }
}
