/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Scans for beacons: while scanning, the delegate hears of the beacons in range once a second. */
public class KBeaconsMgr {
    public static final int SCAN_ERROR_BLE_NOT_ENABLE = 2;
    public static final int SCAN_ERROR_NO_PERMISSION = 1;
    static final long SCAN_PERIOD = 1000;

    public interface KBeaconMgrDelegate {
        void onBeaconDiscovered(KBeacon[] beacons);

        void onCentralBleStateChang(int nNewState);

        void onScanFailed(int errorCode);
    }

    private static KBeaconsMgr shared;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, KBeacon> beacons = new LinkedHashMap<>();
    private KBeaconMgrDelegate delegate;
    private int minRssi = -100;
    private boolean scanning;
    private final Runnable scanTick = this::scanOnce;

    private KBeaconsMgr(Context context) {
        this.context = context;
    }

    /** One manager per application. */
    public static synchronized KBeaconsMgr sharedBeaconManager(Context context) {
        Context app = context.getApplicationContext();
        if (shared == null || shared.context != app) {
            shared = new KBeaconsMgr(app);
        }
        return shared;
    }

    public KBeaconMgrDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(KBeaconMgrDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The mode is ignored in this stub, which always scans every SCAN_PERIOD, whereas the vendor
     * SDK applies it to the phone's Bluetooth scan.
     */
    public void setScanMode(int scanMode) {
    }

    public void setScanMinRssiFilter(int minRssi) {
        this.minRssi = minRssi;
    }

    /** 0 when scanning starts, else SCAN_ERROR_NO_PERMISSION. */
    public int startScanning() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return SCAN_ERROR_NO_PERMISSION;
        }
        handler.removeCallbacks(scanTick);
        if (BeaconSimulator.failingScans > 0) {
            BeaconSimulator.failingScans--;
            scanning = false;
            handler.post(() -> {
                if (delegate != null) delegate.onScanFailed(SCAN_ERROR_BLE_NOT_ENABLE);
            });
            return 0;
        }
        scanning = true;
        handler.post(scanTick);
        return 0;
    }

    public void stopScanning() {
        scanning = false;
        handler.removeCallbacks(scanTick);
    }

    public void clearBeacons() {
        beacons.clear();
    }

    /** The scanned beacon with this MAC, or null when no scan has found it. */
    public KBeacon getBeacon(String mac) {
        return beacons.get(mac);
    }

    private void scanOnce() {
        List<KBeacon> found = new ArrayList<>();
        for (SimulatedBeacon device : BeaconSimulator.beaconsInRange()) {
            if (device.rssi < minRssi) continue;
            KBeacon beacon = beacons.get(device.mac);
            if (beacon == null) {
                beacon = new KBeacon(device);
                beacons.put(device.mac, beacon);
            }
            beacon.seen(device.rssi);
            found.add(beacon);
        }
        if (!found.isEmpty() && delegate != null) {
            delegate.onBeaconDiscovered(found.toArray(new KBeacon[0]));
        }
        if (scanning) {
            handler.postDelayed(scanTick, SCAN_PERIOD);
        }
    }
}
