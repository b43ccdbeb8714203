/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBCfgPackage;

public abstract class KBCfgBase {
    public static final int TYPE_COMMON = 32;
    public static final int TYPE_IBEACON = 4;
    public static final int TYPE_NEARBY_TRIGGER = 64;

    public abstract int cfgParaType();
}
