/*
 * Runs one adapter session from connectGatt to close. Service discovery queues one notification
 * subscription per notifying characteristic, then the firmware, VIN and configuration reads. All
 * of them go through the operations deque, which next() drains until an operation reports that it
 * started a GATT request. The read, write and descriptor-write callbacks then call next() again.
 * Incoming values go to the handler, which calls back into this object, so the live fields are
 * guarded by this object's monitor and each change republishes a whole EldDeviceData snapshot.
 * History records are buffered under their own lock and flushed when the adapter reports its
 * history empty or when the connection closes.
 */
package wireless.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.eld.EldDeviceData;
import app.telemetry2.TelemetryEntity;
import connection.ConnectionInfo;
import connection.ConnectionState;
import core.BuildFlavor;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import jbus.ConfigStore;
import location.LocationInfo;
import records.CachedRecord;
import status.ConfigFlag;
import telemetry.EngineState;
import telemetry.MotionState;
import telemetry.TelemetryListener;

/**
 * The Wireless Link adapter connection: connects BluetoothGatt, subscribes to every notifying
 * characteristic, and hands each changed or read characteristic to CharacteristicHandler. GATT
 * operations run one at a time, each after the previous one completed. It is the handler's
 * callback, its display (live values, engine state and the VIN into uiState)
 * and its history client (records collected until the adapter reports its history empty, then
 * published as ConnectionInfo.Records). The device hub joins the three flows.
 */
public class WirelessLinkConnection extends BluetoothGattCallback
        implements HandlerCallback, GattEventSink, TelemetryListener {

    private static final String TAG = "WirelessLink";
    /** The adapter's clock is set when it is off by more than this. */
    private static final long MAX_CLOCK_DRIFT_SECONDS = 30;

    private final Context context;
    private final MutableStateFlow<ConnectionState> state =
            StateFlowKt.MutableStateFlow(new ConnectionState.Idle(BuildFlavor.WirelessLink));
    private final MutableStateFlow<EldDeviceData> data = StateFlowKt.MutableStateFlow(EldDeviceData.Companion.empty());
    private final MutableStateFlow<ConnectionInfo> info = StateFlowKt.MutableStateFlow(ConnectionInfo.Idle.INSTANCE);
    private final CharacteristicHandler handler;
    /**
     * Each supplier starts at most one GATT request and returns whether it started; only that
     * request's completion callback advances the queue.
     */
    private final ArrayDeque<BooleanSupplier> operations = new ArrayDeque<>();
    private final List<CachedRecord> history = new ArrayList<>();
    /**
     * True while a started request awaits its callback, or while next() is running; guarded by
     * this object's monitor together with operations.
     */
    private boolean busy;
    private BluetoothGatt gatt;
    private String vin = "";
    /**
     * -1 marks a value not received yet, and it is published as it stands.
     */
    private double speed = -1, rpm = -1, odometer = -1, engineHours = -1;
    private LocationInfo location;
    private EngineState engineState = EngineState.Na;
    /**
     * Read by getConfigFlag without the lock, so volatile makes the latest write visible to the
     * reader.
     */
    private volatile ConfigFlag configFlag;

    public WirelessLinkConnection(Context context) {
        this.context = context;
        this.handler = new CharacteristicHandler(this, this);
        this.handler.setDisplay(this);
    }

    public StateFlow<ConnectionState> getStateFlow() {
        return state;
    }

    public StateFlow<EldDeviceData> getUiState() {
        return data;
    }

    public StateFlow<ConnectionInfo> getConnectionInfo() {
        return info;
    }

    public ConfigFlag getConfigFlag() {
        return configFlag;
    }

    public void connect(BluetoothDevice device) {
        state.setValue(new ConnectionState.Connecting(BuildFlavor.WirelessLink));
        // autoConnect is false, so this is a direct connection attempt; its outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, this);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    // ---- GATT

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Keeps the instance the callback reports, so find and the queued operations use it.
            this.gatt = gatt;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Any disconnect, including a failed connection attempt, ends in onClose.
            onClose();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery queues nothing and leaves the state at Connecting.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    // Subscriptions are queued in discovery order, ahead of the three reads below,
                    // so those reads start only after every subscription has been tried.
                    enqueue(() -> subscribe(c));
                }
            }
        }
        // The state becomes Connected as soon as the requests are queued, before any subscription
        // completes.
        onOpen();
        read(GattUuids.Config.FIRMWARE);
        read(GattUuids.JBus.VIN);
        read(GattUuids.Config.CONFIG);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        dispatch(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The newer overload passes the bytes separately; storing them in the characteristic lets
        // dispatch and the parsers use getValue and getIntValue as with the older overload.
        characteristic.setValue(value);
        dispatch(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
            dispatch(characteristic);
        }
        // next() runs even when the read failed, so a failed read never stalls the queue.
        next();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        characteristic.setValue(value);
        onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Completion advances the queue whatever the status.
        next();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        next();
    }

    private void dispatch(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        // History and watchdog values go through the GattEventSink methods, which pass them to the
        // same handler.
        if (GattUuids.JBus.HISTORY.equals(uuid)) {
            onHistoryCharacteristic(characteristic);
        } else if (GattUuids.Config.WATCHDOG.equals(uuid)) {
            onWatchDogCharacteristic(characteristic);
        } else {
            handler.handleCharacteristic(characteristic);
        }
    }

    private boolean subscribe(BluetoothGattCharacteristic c) {
        // This enables delivery on the phone side; the descriptor write below asks the adapter to
        // send notifications.
        gatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor descriptor = c.getDescriptor(GattUuids.CLIENT_CONFIG);
        if (descriptor == null) {
            // Returning false tells next() that no request started, so it moves straight on to the
            // following operation.
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // When this returns true, onDescriptorWrite later calls next().
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Returns the first service's characteristic with this UUID, or null before connect and after
     * close.
     */
    private BluetoothGattCharacteristic find(UUID uuid) {
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private void read(UUID uuid) {
        enqueue(() -> {
            BluetoothGattCharacteristic c = find(uuid);
            // Gives false when the characteristic is missing or the request is refused, so the
            // queue skips it.
            return c != null && gatt.readCharacteristic(c);
        });
    }

    private void write(UUID uuid, byte[] value) {
        enqueue(() -> {
            BluetoothGattCharacteristic c = find(uuid);
            if (c == null) {
                return false;
            }
            // The value is set only when the operation runs, on the characteristic object that
            // find returns.
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        });
    }

    /** Runs an operation now when none is pending; one that starts nothing lets the next run. */
    private synchronized void enqueue(BooleanSupplier operation) {
        operations.add(operation);
        // When busy is false no callback is pending, so nothing else would call next(); the call
        // here starts the queue.
        if (!busy) {
            next();
        }
    }

    private synchronized void next() {
        BooleanSupplier operation;
        // Operations that start nothing are dropped and the next one is tried. For example, with a
        // queue of a subscribe that has no descriptor followed by the VIN read, the first returns
        // false and the second returns true, so busy stays true until onCharacteristicRead.
        while ((operation = operations.poll()) != null) {
            busy = true;
            if (operation.getAsBoolean()) {
                return;
            }
        }
        // busy becomes false only when the queue is empty.
        busy = false;
    }

    // ---- GattEventSink

    @Override
    public void onOpen() {
        state.setValue(new ConnectionState.Connected(BuildFlavor.WirelessLink, ""));
    }

    /** Records collected so far are handed on; the location cold start begins again. */
    @Override
    public void onClose() {
        synchronized (this) {
            // Pending requests belong to the closed connection; clearing them together with busy
            // lets the next connection's first enqueue start at once.
            operations.clear();
            busy = false;
        }
        // Records buffered so far are handed on before the connection state changes.
        publishHistory();
        handler.setColdStartTime(-1);
        if (gatt != null) {
            gatt.close();
            // With gatt set to null, find returns null, so an operation queued later starts
            // nothing.
            gatt = null;
        }
        state.setValue(new ConnectionState.Disconnected(BuildFlavor.WirelessLink));
    }

    @Override
    public void onHistoryCharacteristic(BluetoothGattCharacteristic characteristic) {
        handler.handleCharacteristic(characteristic);
    }

    @Override
    public void onWatchDogCharacteristic(BluetoothGattCharacteristic characteristic) {
        handler.handleCharacteristic(characteristic);
    }

    // ---- HandlerCallback

    /** Engine power-on or an empty VIN: the VIN is forgotten until the adapter sends it again. */
    @Override
    public synchronized void onReset() {
        vin = "";
        publish();
    }

    @Override
    public void onStop() {
        disconnect();
    }

    /** The adapter's clock (uint32 UTC seconds) is set to the phone's when it drifted. */
    @Override
    public void onTimeReceived(BluetoothGattCharacteristic characteristic) {
        // The mask reads the uint32 unsigned.
        long adapterSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0) & 0xFFFFFFFFL;
        long nowSeconds = System.currentTimeMillis() / 1000;
        // For example, with the adapter at 1700000000 and the phone at 1700000045 the gap is 45,
        // which is over 30, so the time is written.
        if (Math.abs(nowSeconds - adapterSeconds) > MAX_CLOCK_DRIFT_SECONDS) {
            byte[] value = new byte[4];
            for (int i = 0; i < 4; i++) {
                // The bytes are written little-endian, byte i holding bits 8i to 8i+7; 1700000000
                // (0x6553F100) becomes 00 F1 53 65.
                value[i] = (byte) (nowSeconds >> (8 * i));
            }
            write(GattUuids.Config.TIME, value);
        }
    }

    @Override
    public void showText(String message) {
        Log.d(TAG, message);
    }

    /** A restore writes the stored configuration back to the adapter. */
    @Override
    public void showConfigFlag(ConfigFlag confFlag) {
        configFlag = confFlag;
        if (confFlag == ConfigFlag.RestoringConfigFlag) {
            // The stored value is read now, when the write is queued, and needsSync is cleared
            // straight after.
            write(GattUuids.Config.CONFIG, ConfigStore.currentValue());
            ConfigStore.needsSync = false;
        }
    }

    @Override
    public void onHistoryRead() {
        read(GattUuids.JBus.HISTORY);
    }

    @Override
    public synchronized void onPowerStateChanged(EngineState newState) {
        engineState = newState;
        publish();
    }

    /**
     * Called only from synchronized methods, so the snapshot reads all fields under the monitor;
     * motion is always Na and the timestamp is the current time.
     */
    private void publish() {
        data.setValue(new EldDeviceData(speed, rpm, odometer, engineHours, vin, location, engineState,
                MotionState.Na, System.currentTimeMillis()));
    }

    // ---- TelemetryListener (display and history).

    @Override
    public void onProgressUpdated(int count, int progress) {
    }

    @Override
    public void onTelemetryUpdated(TelemetryEntity telemetry) {
    }

    @Override
    public void onRecordsReady(List<CachedRecord> records) {
        // The copy keeps later changes to the caller's list out of the published value.
        info.setValue(new ConnectionInfo.Records(new ArrayList<>(records)));
    }

    /** A null record means the adapter's history is empty: the collected records are handed on. */
    @Override
    public void onEldRecordUpdated(CachedRecord eldRecord) {
        if (eldRecord == null) {
            publishHistory();
        } else {
            // History has its own lock because this method is not synchronized on the object.
            synchronized (history) {
                history.add(eldRecord);
            }
        }
    }

    private void publishHistory() {
        List<CachedRecord> records;
        synchronized (history) {
            // Copying and clearing under one lock puts a record that arrives meanwhile into the
            // next batch; an empty batch is not published, so info keeps its last value.
            records = new ArrayList<>(history);
            history.clear();
        }
        if (!records.isEmpty()) {
            info.setValue(new ConnectionInfo.Records(records));
        }
    }

    @Override
    public synchronized void onDriverStatusChanged(EngineState value) {
        // A null state is ignored.
        if (value != null) {
            engineState = value;
            publish();
        }
    }

    @Override
    public synchronized void onSpeedUpdated(float value) {
        speed = value;
        publish();
    }

    @Override
    public synchronized void onOdometerUpdated(float value) {
        odometer = value;
        publish();
    }

    @Override
    public synchronized void onRpmUpdated(int rpm) {
        this.rpm = rpm;
        publish();
    }

    @Override
    public synchronized void onLocationUpdated(LocationInfo locationInfo) {
        location = locationInfo;
        publish();
    }

    @Override
    public synchronized void onEngineHoursUpdated(float value) {
        engineHours = value;
        publish();
    }

    /** The VIN, sent again with every characteristic once known: only a change is published. */
    @Override
    public synchronized void onVinUpdated(String value) {
        // A null VIN and a repeat of the current VIN publish nothing.
        if (value != null && !value.equals(vin)) {
            vin = value;
            publish();
        }
    }
}
