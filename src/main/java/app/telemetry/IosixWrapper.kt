/*
 * Keeps one ConnectionState in mutableState and moves it through Idle, Connecting, Connected and
 * Disconnected. connect asks EldManager for every broadcast type, and the SDK's state callback
 * completes the move either way. disconnect runs the disconnected path itself rather than waiting
 * for that callback. Broadcasts arrive on dataCallback and fan out through onBroadcast. Odometer
 * and engine-hour writes reach the adapter only while the state is Connected.
 */
package app.telemetry

import android.content.Context
import app.eld.EldDeviceData
import com.iosix.eldblelib.EldBleConnectionStateChangeCallback
import com.iosix.eldblelib.EldBleDataCallback
import com.iosix.eldblelib.EldBroadcast
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldManager
import connection.ConnectionInfo
import connection.ConnectionState
import core.BuildFlavor
import firmware.FirmwareState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.EnumSet

/**
 * The IOSiX adapter as the app sees it: connects EldManager and hands every broadcast to the stats view
 * model, the record parser, the telemetry logger, the DTC processor and the record reader. Commands go
 * through EldCommandManager (started and stopped with the connection), firmware through FirmwareUpdater.
 * Same three flows as PacificWrapper: stateFlow, uiState (engine stats) and connectionInfo (stored records).
 */
class IosixWrapper(context: Context, private val eldManager: EldManager, logger: TelemetryLogger?) {
    private val model = BuildFlavor.IOSiX
    private val commands = EldCommandManager(eldManager)
    /**
     * The stats model's reset action sends ResetEld through the command manager.
     */
    private val stats = VehicleStatsViewModel { commands.send(EldCommandManager.CommandType.ResetEld) }
    private val parser = EldRecordParser()
    private val dtcProcessor = DtcProcessor()
    private val recordReader = RecordReader(commands, logger)
    private val firmwareUpdater = FirmwareUpdater(context, eldManager, logger)
    /**
     * The state starts as Idle; isConnected and isV5Device both read it.
     */
    private val mutableState = MutableStateFlow<ConnectionState>(ConnectionState.Idle(model = model))

    val stateFlow: StateFlow<ConnectionState> = mutableState
    val uiState: StateFlow<EldDeviceData> get() = stats.engineStats
    val connectionInfo: StateFlow<ConnectionInfo> get() = recordReader.getState()
    val firmwareState: StateFlow<FirmwareState> get() = firmwareUpdater.state

    private val dataCallback = EldBleDataCallback { record, type -> onBroadcast(record, type) }
    private val stateCallback = EldBleConnectionStateChangeCallback { onConnectionState(it) }

    fun connect() {
        // A repeated connect while Connecting or Connected is ignored, so ConnectToEld runs once
        // per attempt. Idle and Disconnected both proceed.
        if (mutableState.value is ConnectionState.Connected || mutableState.value is ConnectionState.Connecting) return
        mutableState.value = ConnectionState.Connecting(model = model)
        eldManager.ConnectToEld(dataCallback, EnumSet.allOf(EldBroadcastTypes::class.java), stateCallback)
    }

    fun disconnect() {
        eldManager.DisconnectEld()
        // A later SDK disconnect callback then finds Disconnected and does nothing, so stop and
        // release run only once.
        onConnectionState(EldBleConnectionStateChangeCallback.STATE_DISCONNECTED)
    }

    private fun onConnectionState(newState: Int) {
        if (newState == EldBleConnectionStateChangeCallback.STATE_CONNECTED) {
            // The order matters: the command manager starts before SetTime is queued, and the
            // reader is armed before stateFlow reports Connected.
            commands.start()
            commands.send(EldCommandManager.CommandType.SetTime)
            recordReader.start()
            // This firmware text is what isV5Device later parses; for example, "512" gives true.
            mutableState.value = ConnectionState.Connected(model = model, firmware = eldManager.GetFirmwareVersion())
        } else if (mutableState.value !is ConnectionState.Disconnected) {
            commands.stop()
            firmwareUpdater.release()
            mutableState.value = ConnectionState.Disconnected(model = model)
        }
    }

    private fun onBroadcast(record: EldBroadcast?, type: EldBroadcastTypes?) {
        // Every consumer gets each broadcast in this order, and the record or type may be null.
        stats.onBroadcast(record, type)
        stats.onRecord(record)
        parser.dispatch(record, type)
        // Only non-null records reach the telemetry logger, each tagged with the adapter serial.
        if (record != null) EldTelemetryLogger.onBroadcast(eldManager.GetSerial(), record)
        dtcProcessor.onBroadcast(record, type, eldManager.GetSerial())
        recordReader.onBroadcast(record, type)
    }

    /** Arms the next read of the adapter's stored records (after the last ones were published). */
    fun readRecords() = recordReader.start()

    fun isConnected() = mutableState.value is ConnectionState.Connected

    /** A 5xx firmware is the V5 adapter generation. */
    fun isV5Device() = ((mutableState.value as? ConnectionState.Connected)?.firmware?.toIntOrNull() ?: 0) >= 500

    fun setOdometer(value: Int): Result<Boolean> = send(EldCommandManager.CommandType.SetOdometer, value)

    fun setEngineHours(value: Int): Result<Boolean> = send(EldCommandManager.CommandType.SetEngineHours, value)

    /** Sent only while connected: true when the command was queued. */
    private fun send(cmd: EldCommandManager.CommandType, value: Int): Result<Boolean> = runCatching {
        // Returns false without sending when not Connected, and an exception from send becomes a
        // failed Result. For example, setOdometer(1200) while Connecting gives success(false).
        isConnected().also { if (it) commands.send(cmd, value) }
    }

    /**
     * The version goes straight to the updater, and nothing here checks the connection first.
     */
    fun rollFirmwareTo(version: Int) = firmwareUpdater.startUpdate(version)
}
