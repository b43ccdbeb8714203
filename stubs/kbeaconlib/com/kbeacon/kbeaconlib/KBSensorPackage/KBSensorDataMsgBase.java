/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBSensorPackage;

public abstract class KBSensorDataMsgBase {
    public interface ReadSensorCallback {
        void onReadComplete(boolean bSuccess, Object response, com.kbeacon.kbeaconlib.KBException error);
    }
}
