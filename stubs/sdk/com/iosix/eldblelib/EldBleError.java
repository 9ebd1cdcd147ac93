// Stand-in for the IOSiX ELD BLE library's command results.
package com.iosix.eldblelib;

public enum EldBleError { SUCCESS, NOT_CONNECTED }
