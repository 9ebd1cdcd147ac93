// Stand-in for the IOSiX ELD BLE library's cached (stored) record: one event the adapter kept while no
// phone was connected. eventTime null marks a record the adapter could not fill (read as invalid).
package com.iosix.eldblelib;

import java.util.Date;

public class EldCachedDataRecord extends EldBroadcast {
    private final int seqNum;
    public int eventCode;
    public Date eventTime;
    public double odometer, engineHours, latitude, longitude;

    public EldCachedDataRecord(int seqNum, int eventCode, Date eventTime, double odometer, double engineHours,
                               double latitude, double longitude) {
        super("cached," + seqNum + "," + eventCode);
        this.seqNum = seqNum;
        this.eventCode = eventCode;
        this.eventTime = eventTime;
        this.odometer = odometer;
        this.engineHours = engineHours;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getSeqNum() { return seqNum; }
}
