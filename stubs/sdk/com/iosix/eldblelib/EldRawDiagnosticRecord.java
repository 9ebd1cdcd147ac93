// Stand-in for the IOSiX ELD BLE library's raw diagnostic (DTC) record: the adapter's DTC line.
package com.iosix.eldblelib;

public class EldRawDiagnosticRecord extends EldBroadcast {
    public EldRawDiagnosticRecord(String broadcastString) { super(broadcastString); }
}
