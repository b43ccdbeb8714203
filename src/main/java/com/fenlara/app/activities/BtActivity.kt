package com.fenlara.app.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle

import com.fenlara.app.R

class BtActivity : BaseActivityK() {
    companion object {
        /**
         * Identifies the enable-Bluetooth result in onActivityResult.
         */
        private var REQUEST_ENABLE_BT = 8
    }

    private var mBtAdapter: BluetoothAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bt)

        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        mBtAdapter = bluetoothManager.adapter

        checkBt()
    }

    private fun checkBt() {
        // A null adapter also launches the enable request, not only a disabled one.
        if (mBtAdapter == null || !mBtAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }
}
