// Stand-in for the IOSiX ELD BLE library's additional parameter types (the app only casts to it).
package com.iosix.eldblelib;

public enum EldParameterTypes { }
