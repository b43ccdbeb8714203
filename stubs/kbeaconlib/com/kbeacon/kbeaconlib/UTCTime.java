/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib;

public class UTCTime {
    public static long getUTCTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
