// Stand-in for the IOSiX ELD BLE library's record types.
package com.iosix.eldblelib;

public enum EldBroadcastTypes {
    ELD_DATA_RECORD, ELD_RAW_DIAGNOSTIC_RECORD, ELD_DIAGNOSTIC_RECORD, ELD_FUEL_RECORD, ELD_TRANSMISSION_RECORD,
    ELD_ENGINE_RECORD, ELD_BUFFER_RECORD, ELD_CACHED_RECORD
}
