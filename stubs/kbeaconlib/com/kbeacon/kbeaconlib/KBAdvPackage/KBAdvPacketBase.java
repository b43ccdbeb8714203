/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBAdvPackage;

public abstract class KBAdvPacketBase {
    private final int advType;
    private final int rssi;

    protected KBAdvPacketBase(int advType, int rssi) {
        this.advType = advType;
        this.rssi = rssi;
    }

    public int getAdvType() {
        return advType;
    }

    public int getRssi() {
        return rssi;
    }
}
