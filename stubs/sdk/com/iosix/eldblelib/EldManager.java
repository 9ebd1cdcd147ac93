// Stand-in for the IOSiX ELD BLE library (com.iosix.eldblelib, vendor AAR) and the IOSiX adapter it talks to.
// Only the members the app calls, plus a "device" side that a test or the start uses to play the adapter:
// play() hands a record to the data callback the app registered, store()/broadcastBuffer() hold cached
// records that RequestRecord answers and DeleteRecord removes, and the set commands are kept for reading back.
package com.iosix.eldblelib;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeMap;

public class EldManager {
    private static EldManager instance;
    private static Context instanceContext;

    private EldBleDataCallback dataCallback;
    private EldBleConnectionStateChangeCallback stateCallback;
    private boolean connected;
    private final TreeMap<Integer, EldCachedDataRecord> cache = new TreeMap<>();

    // Device side: what the adapter reports and what it was told.
    public volatile String firmwareVersion = "360";
    public volatile String serial = "IOSIX-0001";
    public volatile int storageRemaining = 1000;
    public volatile Integer odometer;
    public volatile String updateVersion;
    public volatile long updateStepMillis = 20;
    /** The statuses StartUpdate reports, in order ("completed" installs the version); empty = the test reports them. */
    public volatile String[] updateStatuses = {"Status: Initiating firmware update 400", "Status: Bytes Uploaded: 200",
            "Status: Bytes Uploaded: 400", "Status: Update completed"};
    public volatile EldFirmwareUpdateCallback updateCallback;
    public final List<String> commands = new ArrayList<>();

    /** One manager (and one device) per application. */
    public static synchronized EldManager GetEldManager(Context context, String apiKey) {
        Context app = context.getApplicationContext();
        if (instance == null || instanceContext != app) {
            instance = new EldManager();
            instanceContext = app;
        }
        return instance;
    }

    public EldBleError ConnectToEld(EldBleDataCallback dataCallback, EnumSet<EldBroadcastTypes> subscribed,
                                    EldBleConnectionStateChangeCallback stateCallback) {
        this.dataCallback = dataCallback;
        this.stateCallback = stateCallback;
        connected = true;
        stateCallback.onConnectionStateChange(EldBleConnectionStateChangeCallback.STATE_CONNECTED);
        return EldBleError.SUCCESS;
    }

    public String GetFirmwareVersion() { return firmwareVersion; }

    public String GetSerial() { return serial; }

    public void DisconnectEld() {
        note("DisconnectEld");
        if (!connected) return;
        connected = false;
        if (stateCallback != null) stateCallback.onConnectionStateChange(EldBleConnectionStateChangeCallback.STATE_DISCONNECTED);
    }

    public void ResetBleWatchdog() { note("ResetBleWatchdog"); }
    public void SetTime(java.util.Date time) { note("SetTime"); }
    public void UpdateSubscribedRecordTypes(EnumSet<EldBroadcastTypes> types) { note("UpdateSubscribedRecordTypes"); }
    public void EnableAdditionalParameters(EldParameterTypes type) { note("EnableAdditionalParameters"); }
    public void SetRecordingInterval(int seconds) { note("SetRecordingInterval"); }
    public void SetOdometer(int value) { note("SetOdometer " + value); odometer = value; }
    public void SetEngineHours(int value) { note("SetEngineHours " + value); }
    public void RequestDebugData() { note("RequestDebugData"); }
    public void ResetEld() { note("ResetEld"); }

    /** Answers with the cached record of that sequence number, if the device holds it. */
    public void RequestRecord(int seq) {
        note("RequestRecord " + seq);
        EldCachedDataRecord r;
        synchronized (cache) { r = cache.get(seq); }
        if (r != null) play(r, EldBroadcastTypes.ELD_CACHED_RECORD);
    }

    /** Removes the range and, as the device does, reports its buffer again. */
    public void DeleteRecord(int startSeq, int endSeq) {
        note("DeleteRecord " + startSeq + "-" + endSeq);
        synchronized (cache) { cache.subMap(startSeq, true, endSeq, true).clear(); }
        broadcastBuffer();
    }

    /** Reports the status strings of an update on the device's own thread; the version is installed at the end. */
    public EldBleError StartUpdate(final EldFirmwareUpdateCallback callback, final String version) {
        note("StartUpdate " + version);
        if (!connected) return EldBleError.NOT_CONNECTED;
        updateVersion = version;
        updateCallback = callback;
        final String[] statuses = updateStatuses;
        Thread t = new Thread(() -> {
            for (String s : statuses) {
                try { Thread.sleep(updateStepMillis); } catch (InterruptedException e) { return; }
                if (s.endsWith("completed")) firmwareVersion = version;
                callback.onUpdateNotification(s);
            }
        }, "iosix-device-update");
        t.setDaemon(true);
        t.start();
        return EldBleError.SUCCESS;
    }

    // ---- device side ----

    /** Hands a record to the data callback the app registered (nothing happens while disconnected). */
    public void play(EldBroadcast record, EldBroadcastTypes type) {
        EldBleDataCallback cb = dataCallback;
        if (connected && cb != null) cb.onDataRecord(record, type);
    }

    public void store(EldCachedDataRecord... records) {
        synchronized (cache) { for (EldCachedDataRecord r : records) cache.put(r.getSeqNum(), r); }
    }

    public int storedCount() { synchronized (cache) { return cache.size(); } }

    /** Reports the held range as a buffer record (-1/-1 when empty). */
    public void broadcastBuffer() {
        int start = -1, end = -1;
        synchronized (cache) { if (!cache.isEmpty()) { start = cache.firstKey(); end = cache.lastKey(); } }
        play(new EldBufferRecord(start, end, storageRemaining), EldBroadcastTypes.ELD_BUFFER_RECORD);
    }


    private void note(String command) { synchronized (commands) { commands.add(command); } }
}
