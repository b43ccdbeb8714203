/*
 * Screen that checks Bluetooth on creation: with no adapter it shows a toast, and with a disabled
 * adapter it starts the system enable request under REQUEST_ENABLE_BT; an enabled adapter leads to
 * no action.
 */
package com.fenlara.app.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.fenlara.app.R

class BtActivity : BaseActivityK() {
    companion object {
        /**
         * Request code handed to startActivityForResult to tag the enable-Bluetooth reply.
         */
        private var REQUEST_ENABLE_BT = 8
    }

    private var mBtAdapter: BluetoothAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bt)

        // The adapter is read once here, so checkBt must run after this line.
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        mBtAdapter = bluetoothManager.adapter

        checkBt()
    }

    private fun checkBt() {
        // A phone without Bluetooth has no adapter: that is said instead of asking to enable it.
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported on this device", Toast.LENGTH_LONG).show()
            return
        }
        if (!mBtAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }
}
