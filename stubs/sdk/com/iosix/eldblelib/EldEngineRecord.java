// Stand-in for the IOSiX ELD BLE library's engine parameters record.
package com.iosix.eldblelib;

public class EldEngineRecord extends EldBroadcast {
    public double engineCoolantLevel_pct, engineCoolantTemp_c, engineOilTemp_c, oilPressure_kpa, tripFuel_L,
            drivingFuelEconomy_LPerKm, massAirFlow_galPerSec, load_pct, intakeTemp_c;

    public EldEngineRecord() { super("engine"); }
}
