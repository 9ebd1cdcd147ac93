// Stand-in for the IOSiX ELD BLE library's driver behaviour record.
package com.iosix.eldblelib;

public class EldDriverBehaviorRecord extends EldBroadcast {
    public double steeringWheelAngle_deg, acceleratorPosition_pct, brakePosition_pct, throttlePosition_pct;

    public EldDriverBehaviorRecord() { super("behavior"); }
}
