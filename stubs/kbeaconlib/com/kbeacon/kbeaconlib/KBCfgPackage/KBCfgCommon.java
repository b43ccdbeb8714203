/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBCfgPackage;

import com.kbeacon.kbeaconlib.KBException;

/** Common settings of a beacon; a field left null is not changed by modifyConfig. */
public class KBCfgCommon extends KBCfgBase {
    private String name;
    private String password;
    private Float advPeriod;
    private Integer txPower;
    private Integer advType;
    private Integer advConnectable;
    private Integer autoAdvAfterPowerOn;
    private boolean supportBeep;

    @Override
    public int cfgParaType() {
        return TYPE_COMMON;
    }

    public String getName() { return name; }

    public void setName(String name) throws KBException {
        if (name != null && name.length() > 18) {
            throw new KBException(KBException.KBEvtCfgInputInvalid, "name longer than 18 characters");
        }
        this.name = name;
    }

    public String getPassword() { return password; }

    public void setPassword(String password) throws KBException {
        if (password == null || password.length() < 8 || password.length() > 16) {
            throw new KBException(KBException.KBEvtCfgInputInvalid, "password must be 8 to 16 characters");
        }
        this.password = password;
    }

    public Float getAdvPeriod() { return advPeriod; }

    public void setAdvPeriod(Float advPeriod) throws KBException {
        if (advPeriod == null || advPeriod < 100f || advPeriod > 10000f) {
            throw new KBException(KBException.KBEvtCfgInputInvalid, "advertising period must be 100 to 10000 ms");
        }
        this.advPeriod = advPeriod;
    }

    public Integer getTxPower() { return txPower; }

    public void setTxPower(Integer txPower) throws KBException {
        if (txPower == null || txPower < -40 || txPower > 4) {
            throw new KBException(KBException.KBEvtCfgInputInvalid, "TX power must be -40 to 4 dBm");
        }
        this.txPower = txPower;
    }

    public Integer getAdvType() { return advType; }

    public void setAdvType(Integer advType) { this.advType = advType; }

    public Integer getAdvConnectable() { return advConnectable; }

    public void setAdvConnectable(Integer advConnectable) { this.advConnectable = advConnectable; }

    public Integer getAutoAdvAfterPowerOn() { return autoAdvAfterPowerOn; }

    public void setAutoAdvAfterPowerOn(Integer autoAdvAfterPowerOn) { this.autoAdvAfterPowerOn = autoAdvAfterPowerOn; }

    public boolean isSupportBeep() { return supportBeep; }

    public void setSupportBeep(boolean supportBeep) { this.supportBeep = supportBeep; }
}
