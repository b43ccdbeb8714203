/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBAdvPackage;

public class KBAdvPacketIBeacon extends KBAdvPacketBase {
    public static final int ADV_TYPE = 4;
    private final String uuid;
    private final Integer majorID;
    private final Integer minorID;

    public KBAdvPacketIBeacon(int rssi, String uuid, Integer majorID, Integer minorID) {
        super(ADV_TYPE, rssi);
        this.uuid = uuid;
        this.majorID = majorID;
        this.minorID = minorID;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getMajorID() {
        return majorID;
    }

    public Integer getMinorID() {
        return minorID;
    }
}
