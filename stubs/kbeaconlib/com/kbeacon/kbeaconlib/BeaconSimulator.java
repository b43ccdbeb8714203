/*
 * Device side of the beacon SDK stand-in: the simulated beacons in range of the phone. Tests and the
 * README's start add beacons here; KBeaconsMgr's scan finds them.
 */
package com.kbeacon.kbeaconlib;

import java.util.ArrayList;
import java.util.List;

public final class BeaconSimulator {
    private static final List<SimulatedBeacon> inRange = new ArrayList<>();
    /** How many of the next scans fail (onScanFailed), as a phone's Bluetooth stack sometimes does. */
    public static int failingScans;

    private BeaconSimulator() {
    }

    public static synchronized SimulatedBeacon add(SimulatedBeacon beacon) {
        inRange.add(beacon);
        return beacon;
    }

    public static synchronized void remove(SimulatedBeacon beacon) {
        inRange.remove(beacon);
    }

    public static synchronized void clear() {
        inRange.clear();
        failingScans = 0;
    }

    public static synchronized boolean isInRange(SimulatedBeacon beacon) {
        return inRange.contains(beacon);
    }

    static synchronized List<SimulatedBeacon> beaconsInRange() {
        return new ArrayList<>(inRange);
    }
}
