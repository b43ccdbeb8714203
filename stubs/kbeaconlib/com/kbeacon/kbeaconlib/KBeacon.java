/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib;

import android.os.Handler;
import android.os.Looper;
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketBase;
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketEddyTLM;
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketIBeacon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/** A beacon found by a scan. Results and state changes reach the app on the main looper. */
public class KBeacon implements Serializable {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int REASON_NONE = 0;
    public static final int REASON_TIMEOUT = 1;
    public static final int REASON_PASSWORD_ERROR = 6;

    /** How long a radio exchange takes, in milliseconds. */
    static final long RADIO_DELAY = 200;

    public interface ConnStateDelegate {
        void onConnStateChange(KBeacon beacon, int state, int nReason);
    }

    public interface ActionCallback {
        void onActionComplete(boolean bConfigSuccess, KBException error);
    }

    private final transient SimulatedBeacon device;
    private final transient Handler handler = new Handler(Looper.getMainLooper());
    private transient ConnStateDelegate connDelegate;
    private final String mac;
    private int rssi;
    private int state = STATE_DISCONNECTED;

    KBeacon(SimulatedBeacon device) {
        this.device = device;
        this.mac = device.mac;
        this.rssi = device.rssi;
    }

    public SimulatedBeacon device() {
        return device;
    }

    /** Runs a result on the main looper after a radio exchange. */
    public void deliver(Runnable result) {
        handler.postDelayed(result, RADIO_DELAY);
    }

    void seen(int rssi) {
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return device.name;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The TLM values are fixed here (battery 100, 22.5 degrees, count 0), whereas the vendor SDK
     * passes on what the beacon advertises.
     */
    public KBAdvPacketBase[] allAdvPackets() {
        return new KBAdvPacketBase[] {
            new KBAdvPacketIBeacon(rssi, device.uuid, device.major, device.minor),
            new KBAdvPacketEddyTLM(rssi, 100, 22.5f, 0)
        };
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean connectEnhanced(String password, int timeout, KBConnPara connPara, ConnStateDelegate delegate) {
        if (state != STATE_DISCONNECTED) {
            return false;
        }
        connDelegate = delegate;
        changeState(STATE_CONNECTING, REASON_NONE);
        if (!BeaconSimulator.isInRange(device)) {
            handler.postDelayed(() -> changeState(STATE_DISCONNECTED, REASON_TIMEOUT), timeout);
        } else if (device.password.equals(password)) {
            handler.postDelayed(() -> changeState(STATE_CONNECTED, REASON_NONE), RADIO_DELAY);
        } else {
            handler.postDelayed(() -> changeState(STATE_DISCONNECTED, REASON_PASSWORD_ERROR), RADIO_DELAY);
        }
        return true;
    }

    public void disconnect() {
        if (state == STATE_DISCONNECTED || state == STATE_DISCONNECTING) {
            return;
        }
        changeState(STATE_DISCONNECTING, REASON_NONE);
        handler.postDelayed(() -> changeState(STATE_DISCONNECTED, REASON_NONE), RADIO_DELAY);
    }

    private void changeState(int newState, int reason) {
        state = newState;
        ConnStateDelegate delegate = connDelegate;
        if (delegate != null) {
            handler.post(() -> delegate.onConnStateChange(this, newState, reason));
        }
    }

    /**
     * Connectability, power-on advertising and any other config type are dropped here, whereas the
     * vendor SDK writes every set field to the beacon.
     */
    public void modifyConfig(List<KBCfgBase> configs, ActionCallback callback) {
        if (!isConnected()) {
            fail(callback, KBException.KBEvtCfgStateError, "beacon not connected");
            return;
        }
        for (KBCfgBase config : configs) {
            if (config instanceof KBCfgCommon) {
                KBCfgCommon common = (KBCfgCommon) config;
                if (common.getPassword() != null) device.password = common.getPassword();
                if (common.getName() != null) device.name = common.getName();
                if (common.getAdvPeriod() != null) device.advPeriod = common.getAdvPeriod();
                if (common.getTxPower() != null) device.txPower = common.getTxPower();
                if (common.getAdvType() != null) device.advType = common.getAdvType();
            } else if (config instanceof KBCfgIBeacon) {
                KBCfgIBeacon iBeacon = (KBCfgIBeacon) config;
                if (iBeacon.getUuid() != null) device.uuid = iBeacon.getUuid();
                if (iBeacon.getMajorID() != null) device.major = iBeacon.getMajorID();
                if (iBeacon.getMinorID() != null) device.minor = iBeacon.getMinorID();
            }
        }
        deliver(() -> callback.onActionComplete(true, null));
    }

    /**
     * Only TYPE_COMMON gives an object here, and it holds just beep support and advertising type,
     * whereas the vendor SDK returns the settings it read from the beacon.
     */
    public KBCfgBase getConfigruationByType(int type) {
        if (type != KBCfgBase.TYPE_COMMON) {
            return null;
        }
        KBCfgCommon common = new KBCfgCommon();
        common.setSupportBeep(device.supportBeep);
        common.setAdvType(device.advType);
        return common;
    }

    public void sendCommand(HashMap<String, Object> para, ActionCallback callback) {
        if (!isConnected()) {
            fail(callback, KBException.KBEvtCfgStateError, "beacon not connected");
        } else if (!"ring".equals(para.get("msg")) || !device.supportBeep) {
            fail(callback, KBException.KBEvtCfgNotSupport, "command not supported");
        } else {
            device.lastCommand = new HashMap<>(para);
            deliver(() -> callback.onActionComplete(true, null));
        }
    }

    /**
     * Only the trigger action is kept here, whereas the vendor SDK sends the whole trigger setting
     * to the beacon.
     */
    public void modifyTrigger(KBCfgNearbyTrigger trigger, ActionCallback callback) {
        if (!isConnected()) {
            fail(callback, KBException.KBEvtCfgStateError, "beacon not connected");
            return;
        }
        device.nearbyTriggerAction = trigger.getTriggerAction();
        deliver(() -> callback.onActionComplete(true, null));
    }

    private void fail(ActionCallback callback, int code, String message) {
        KBException error = new KBException(code, message);
        handler.post(() -> callback.onActionComplete(false, error));
    }
}
