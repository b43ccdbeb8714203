/*
 * Device side of the beacon SDK stand-in: one simulated beacon, with what the real device keeps
 * (settings, password, logged proximity records). Tests and the README's start put it in range
 * through BeaconSimulator.
 */
package com.kbeacon.kbeaconlib;

import com.kbeacon.kbeaconlib.KBSensorPackage.KBProximityRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimulatedBeacon {
    public final String mac;
    public int rssi;
    public String password;
    public boolean supportBeep;
    public final List<KBProximityRecord> records = new ArrayList<>();
    /** How many of the next record reads fail, as a flaky connection's would. */
    public int failingReads;

    public String name = "KBeacon";
    public float advPeriod = 1000f;
    public int txPower = 0;
    public int advType = 8;
    public String uuid;
    public Integer major;
    public Integer minor;
    public Integer nearbyTriggerAction;
    /** The parameters of the last command the beacon carried out, such as a ring. */
    public HashMap<String, Object> lastCommand;

    public SimulatedBeacon(String mac, int rssi, String password, boolean supportBeep) {
        this.mac = mac;
        this.rssi = rssi;
        this.password = password;
        this.supportBeep = supportBeep;
    }
}
