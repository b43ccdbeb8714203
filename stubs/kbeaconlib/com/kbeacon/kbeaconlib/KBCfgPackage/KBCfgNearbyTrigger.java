/*
 * Stand-in for the beacon vendor's Android SDK (a device, not served by any registry): only the
 * members the app calls, driven by the simulated beacons of BeaconSimulator.
 */
package com.kbeacon.kbeaconlib.KBCfgPackage;

public class KBCfgNearbyTrigger extends KBCfgBase {
    private Integer nbAlmDistance;
    private Integer nbAdvTxPower;
    private Integer triggerAction;
    private Integer triggerType;

    @Override
    public int cfgParaType() {
        return TYPE_NEARBY_TRIGGER;
    }

    public Integer getNbAlmDistance() { return nbAlmDistance; }

    public void setNbAlmDistance(Integer nbAlmDistance) { this.nbAlmDistance = nbAlmDistance; }

    public Integer getNbAdvTxPower() { return nbAdvTxPower; }

    public void setNbAdvTxPower(Integer nbAdvTxPower) { this.nbAdvTxPower = nbAdvTxPower; }

    public Integer getTriggerAction() { return triggerAction; }

    public void setTriggerAction(Integer triggerAction) { this.triggerAction = triggerAction; }

    public Integer getTriggerType() { return triggerType; }

    public void setTriggerType(Integer triggerType) { this.triggerType = triggerType; }
}
