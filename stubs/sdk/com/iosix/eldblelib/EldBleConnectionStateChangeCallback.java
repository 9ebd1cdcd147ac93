// Stand-in for the IOSiX ELD BLE library's connection state callback.
package com.iosix.eldblelib;

public interface EldBleConnectionStateChangeCallback {
    int STATE_DISCONNECTED = 0;
    int STATE_CONNECTED = 2;

    void onConnectionStateChange(int newState);
}
