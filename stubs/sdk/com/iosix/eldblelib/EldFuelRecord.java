// Stand-in for the IOSiX ELD BLE library's fuel record.
package com.iosix.eldblelib;

public class EldFuelRecord extends EldBroadcast {
    public double fuelLevelPercent, totalFuelConsumedLiters, fuelRateLitersPerHours;

    public EldFuelRecord() { super("fuel"); }
}
