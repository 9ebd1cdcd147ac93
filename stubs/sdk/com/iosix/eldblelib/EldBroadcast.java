// Stand-in for the IOSiX ELD BLE library's record base class.
package com.iosix.eldblelib;

public abstract class EldBroadcast {
    private final String raw;

    protected EldBroadcast(String raw) { this.raw = raw; }

    public String getBroadcastString() { return raw; }
}
