// Stand-in for the IOSiX ELD BLE library's buffer record: the range of cached records the adapter holds.
package com.iosix.eldblelib;

public class EldBufferRecord extends EldBroadcast {
    private final int startSeqNo, endSeqNo, storageRemaining;

    public EldBufferRecord(int startSeqNo, int endSeqNo, int storageRemaining) {
        super(startSeqNo + "," + endSeqNo + "," + storageRemaining);
        this.startSeqNo = startSeqNo;
        this.endSeqNo = endSeqNo;
        this.storageRemaining = storageRemaining;
    }

    public int getStartSeqNo() { return startSeqNo; }
    public int getEndSeqNo() { return endSeqNo; }
    public int getStorageRemaining() { return storageRemaining; }
}
