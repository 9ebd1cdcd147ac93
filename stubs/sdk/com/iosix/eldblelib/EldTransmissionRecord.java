// Stand-in for the IOSiX ELD BLE library's transmission record.
package com.iosix.eldblelib;

public class EldTransmissionRecord extends EldBroadcast {
    public double transmissionOilTemp_c;

    public EldTransmissionRecord() { super("transmission"); }
}
