// Stand-in for the IOSiX ELD BLE library's firmware update callback (status strings of an update).
package com.iosix.eldblelib;

public abstract class EldFirmwareUpdateCallback {
    public void onUpdateNotification(String status) {
    }
}
