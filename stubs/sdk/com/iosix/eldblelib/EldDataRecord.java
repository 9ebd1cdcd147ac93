// Stand-in for the IOSiX ELD BLE library's periodic data record (km, km/h, hours, degrees, volts).
package com.iosix.eldblelib;

import java.util.Date;

public class EldDataRecord extends EldBroadcast {
    public double speed, rpm, odometer, engineHours, tripHours, tripDistance, voltage, latitude, longitude;
    public Double dop;
    public Integer numSats;
    public String vin = "";
    public int engineState;
    public Date gpsDateTime = new Date();

    public EldDataRecord() { super("data"); }
}
