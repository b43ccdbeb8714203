/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBCfgPackage;

import com.kbeacon.kbeaconlib.KBException;

/** iBeacon settings; a field left null is not changed by modifyConfig. */
public class KBCfgIBeacon extends KBCfgBase {
    private String uuid;
    private Integer majorID;
    private Integer minorID;

    @Override
    public int cfgParaType() {
        return TYPE_IBEACON;
    }

    public String getUuid() { return uuid; }

    public void setUuid(String uuid) throws KBException {
        if (uuid == null || !uuid.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
            throw new KBException(KBException.KBEvtCfgInputInvalid, "UUID is not valid");
        }
        this.uuid = uuid;
    }

    public Integer getMajorID() { return majorID; }

    public void setMajorID(Integer majorID) throws KBException {
        this.majorID = checkId(majorID);
    }

    public Integer getMinorID() { return minorID; }

    public void setMinorID(Integer minorID) throws KBException {
        this.minorID = checkId(minorID);
    }

    private static Integer checkId(Integer id) throws KBException {
        if (id == null || id < 0 || id > 65535) {
            throw new KBException(KBException.KBEvtCfgInputInvalid, "major and minor must be 0 to 65535");
        }
        return id;
    }
}
