/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBAdvPackage;

public class KBAdvPacketEddyTLM extends KBAdvPacketBase {
    public static final int ADV_TYPE = 8;
    private final int batteryLevel;
    private final float temperature;
    private final long advCount;

    public KBAdvPacketEddyTLM(int rssi, int batteryLevel, float temperature, long advCount) {
        super(ADV_TYPE, rssi);
        this.batteryLevel = batteryLevel;
        this.temperature = temperature;
        this.advCount = advCount;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public float getTemperature() {
        return temperature;
    }

    public long getAdvCount() {
        return advCount;
    }
}
