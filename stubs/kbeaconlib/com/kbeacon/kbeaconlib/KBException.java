/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib;

public class KBException extends Exception {
    public static final int KBEvtCfgInputInvalid = 1;
    public static final int KBEvtCfgStateError = 2;
    public static final int KBEvtCfgNotSupport = 3;

    public int errorCode;

    public KBException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
