// Stand-in for the IOSiX ELD BLE library's data callback: the adapter's records arrive here.
package com.iosix.eldblelib;

public interface EldBleDataCallback {
    void onDataRecord(EldBroadcast record, EldBroadcastTypes type);
}
