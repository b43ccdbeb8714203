/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBSensorPackage;

import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;
import com.kbeacon.kbeaconlib.SimulatedBeacon;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the proximity records a beacon has logged. Records are numbered 1..n, oldest first; a page
 * is read backwards from a record number, and readDataNextNum tells where the next page starts
 * (0 when nothing is left).
 */
public class KBProximityDataMsg extends KBSensorDataMsgBase {

    public static class ReadSensorInfoRsp {
        public Integer readInfoRecordNumber;
        public Long readInfoLatestRcdNo;
    }

    public static class ReadSensorDataRsp {
        public Long readDataNextNum;
        public ArrayList<KBProximityRecord> readDataRspNearbyList = new ArrayList<>();
    }

    public void readSensorDataInfo(KBeacon beacon, ReadSensorCallback callback) {
        SimulatedBeacon device = readableDevice(beacon, callback);
        if (device == null) return;
        ReadSensorInfoRsp rsp = new ReadSensorInfoRsp();
        rsp.readInfoRecordNumber = device.records.size();
        rsp.readInfoLatestRcdNo = (long) device.records.size();
        beacon.deliver(() -> callback.onReadComplete(true, rsp, null));
    }

    public void readSensorRecord(KBeacon beacon, long readRcdNo, int readOrder, int maxRecordNum,
                                 ReadSensorCallback callback) {
        SimulatedBeacon device = readableDevice(beacon, callback);
        if (device == null) return;
        List<KBProximityRecord> records = device.records;
        long from = Math.min(readRcdNo, records.size());
        long to = Math.max(0, from - maxRecordNum);
        ReadSensorDataRsp rsp = new ReadSensorDataRsp();
        for (long no = from; no > to; no--) {
            rsp.readDataRspNearbyList.add(records.get((int) no - 1));
        }
        rsp.readDataNextNum = to;
        beacon.deliver(() -> callback.onReadComplete(true, rsp, null));
    }

    public void clearSensorRecord(KBeacon beacon, ReadSensorCallback callback) {
        SimulatedBeacon device = readableDevice(beacon, callback);
        if (device == null) return;
        device.records.clear();
        beacon.deliver(() -> callback.onReadComplete(true, null, null));
    }

    // The beacon's device when it is connected and this read is not one the simulation fails
    private static SimulatedBeacon readableDevice(KBeacon beacon, ReadSensorCallback callback) {
        if (beacon == null || !beacon.isConnected()) {
            KBException error = new KBException(KBException.KBEvtCfgStateError, "beacon not connected");
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onReadComplete(false, null, error));
            return null;
        }
        SimulatedBeacon device = beacon.device();
        if (device.failingReads > 0) {
            device.failingReads--;
            KBException error = new KBException(KBException.KBEvtCfgStateError, "read timeout");
            beacon.deliver(() -> callback.onReadComplete(false, null, error));
            return null;
        }
        return device;
    }
}
