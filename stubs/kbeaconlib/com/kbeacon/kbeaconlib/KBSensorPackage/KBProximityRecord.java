/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBSensorPackage;

/** One logged contact: the other beacon's major/minor, when it was met (UTC seconds) and for how long (seconds). */
public class KBProximityRecord {
    public int mMajorID;
    public int mMinorID;
    public long mNearbyUtcTime;
    public int mNearbyTime;

    public KBProximityRecord(int majorID, int minorID, long nearbyUtcTime, int nearbyTime) {
        mMajorID = majorID;
        mMinorID = minorID;
        mNearbyUtcTime = nearbyUtcTime;
        mNearbyTime = nearbyTime;
    }

    @Override
    public String toString() {
        return "KBProximityRecord(major=" + mMajorID + ", minor=" + mMinorID + ", utc=" + mNearbyUtcTime
                + ", seconds=" + mNearbyTime + ")";
    }
}
