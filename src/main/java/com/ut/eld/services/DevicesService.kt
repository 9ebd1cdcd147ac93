/*
 * Foreground service that owns the adapter connection for the firmware flavor. onStartCommand
 * connects once, storing the disconnect and re-read callbacks that onDestroy and the
 * records-published action use later. Three wrapper flows are collected on the service scope:
 * connection state on the main thread, and live values and record batches on Dispatchers.Default.
 * Live values update GeoDefaults, the compliance ticker, the VIN update and the telematics feed.
 * Each new record batch becomes a work request.
 */
package com.ut.eld.services

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import app.eld.EldDeviceData
import com.ut.eld.data.UserData
import com.ut.eld.shared.AbsService
import com.ut.eld.view.Loggable
import connection.ConnectionInfo
import connection.ConnectionState
import core.BuildFlavor
import core.FirmwareStore
import geo.GeoDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import records.CachedRecord

/**
 * The device hub: connects the adapter of the current flavor through its wrapper and hands what the
 * adapter reports on: connection state and live values (kept in GeoDefaults), stored records.
 * While it runs, the phone's GPS fixes are kept in UserData.lastLocation.
 * A foreground service (AbsService posts its notification).
 */
class DevicesService : AbsService(), Loggable {

    companion object {
        const val ACTION_RECORDS_PUBLISHED = "com.ut.eld.services.RECORDS_PUBLISHED"

        /** Set by the in-app update check while an app update is pending or being installed. */
        @JvmField
        @Volatile
        var isAppUpdatePending: Boolean = false

        /**
         * Set in onCreate and cleared in onDestroy, so it is true only between the two. It is
         * volatile so that reads from any thread see the change.
         */
        @Volatile
        var isRunning: Boolean = false
            private set

        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, DevicesService::class.java))
        }

        /** The stored records were handed on: the running hub may read the adapter again. */
        @JvmStatic
        fun notifyRecordsPublished(context: Context) {
            // Guarded because starting a stopped service here would create it with this action.
            // onStartCommand would then only call the null readRecordsAgain and never connect.
            if (isRunning) context.startService(Intent(context, DevicesService::class.java).setAction(ACTION_RECORDS_PUBLISHED))
        }
    }

    /**
     * Main.immediate skips a re-dispatch when already on the main thread. SupervisorJob keeps one
     * failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var flavor: BuildFlavor = BuildFlavor.None
    /**
     * Both callbacks are set by connect and cleared in onDestroy. A non-null disconnect also marks
     * that a connection was already started.
     */
    private var disconnect: (() -> Unit)? = null
    /**
     * Left null for a flavor whose wrapper offers no re-read, so the records-published action does
     * nothing there.
     */
    private var readRecordsAgain: (() -> Unit)? = null
    /** The last adapter VIN handed on to the VIN update. */
    @Volatile
    private var lastVin = ""
    private val locationListener = LocationListener { UserData.lastLocation = it }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // Without fine location permission no listener is registered. With it, an interval of 0 ms
        // and a distance of 0 m ask for every GPS fix.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getSystemService(LocationManager::class.java)
                ?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the records-published action re-reads. Any other start, including a sticky restart,
        // connects unless a connection is already set up.
        if (intent?.action == ACTION_RECORDS_PUBLISHED) {
            readRecordsAgain?.invoke()
        } else if (disconnect == null) {
            connect(FirmwareStore.flavor())
        }
        // START_STICKY has Android recreate the service after it is killed and redeliver a null
        // intent, which reaches the connect branch.
        return START_STICKY
    }

    private fun connect(flavor: BuildFlavor) {
        log("connect $flavor")
        this.flavor = flavor
        when (flavor) {
            BuildFlavor.IOSiX -> app.iosix.let { w ->
                watch(w.stateFlow, w.uiState, w.connectionInfo)
                disconnect = { w.disconnect() }
                readRecordsAgain = { w.readRecords() }
                w.connect()
            }
            BuildFlavor.PacificTrack -> app.pacificWrapper.let { w ->
                val device = adapterDevice() ?: return
                watch(w.stateFlow, w.uiState, w.connectionInfo)
                disconnect = { w.disconnect() }
                w.connect(device)
            }
            BuildFlavor.WirelessLink -> app.wirelessLink.let { w ->
                val device = adapterDevice() ?: return
                watch(w.stateFlow, w.uiState, w.connectionInfo)
                disconnect = { w.disconnect() }
                readRecordsAgain = { w.onHistoryRead() }
                w.connect(device)
            }
            else -> log("no adapter for flavor $flavor")
        }
    }

    /** The Bluetooth adapter device whose address DeviceSettings keeps, or null when none is valid. */
    private fun adapterDevice(): android.bluetooth.BluetoothDevice? =
        core.DeviceSettings.getDeviceAddress().takeIf { android.bluetooth.BluetoothAdapter.checkBluetoothAddress(it) }
            ?.let { getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter?.getRemoteDevice(it) }
            .also { if (it == null) log("no valid adapter address for $flavor") }

    /** Joins one adapter's three flows to the hub. */
    private fun watch(state: StateFlow<ConnectionState>, data: StateFlow<EldDeviceData>, info: StateFlow<ConnectionInfo>) {
        // The state collector keeps the scope's main dispatcher, while the other two run on
        // Dispatchers.Default.
        scope.launch { state.collect { onConnectionState(it) } }
        scope.launch(Dispatchers.Default) { data.collect { onDeviceData(it) } }
        // The value present when the hub subscribes is from an earlier read: only new reads are handed on.
        scope.launch(Dispatchers.Default) { info.drop(1).collect { if (it is ConnectionInfo.Records) onRecords(it.records) } }
    }

    private fun onConnectionState(state: ConnectionState) {
        log("adapter state $state")
        GeoDefaults.locationState = state
        if (state is ConnectionState.Connected) FirmwareStore.provider.setFlavor(state.model)
    }

    /** Every adapter's live values arrive here. */
    private fun onDeviceData(data: EldDeviceData) {
        // Negative readings are not written, so GeoDefaults keeps its last value; zero is
        // accepted.
        if (data.odometer >= 0) GeoDefaults.odometer = data.odometer
        if (data.engineHours >= 0) GeoDefaults.engineHours = data.engineHours
        if (data.speed >= 0) GeoDefaults.speed = data.speed.toFloat()
        // A location is dropped only when both coordinates are -1. A fix with just one coordinate
        // at -1 is still taken.
        data.location?.takeIf { it.latitude != -1.0 || it.longitude != -1.0 }?.let {
            GeoDefaults.latitude = it.latitude
            GeoDefaults.longitude = it.longitude
        }
        // engine state to the positioning check, a new VIN to the VIN update (server, vehicle, profile, VinStore)
        app.complianceTicker.engineState = data.engineState
        // lastVin suppresses repeats: the sequence A, A, B calls updateVin for A and for B. An
        // empty VIN neither calls it nor resets lastVin.
        if (data.vin.isNotEmpty() && data.vin != lastVin) {
            lastVin = data.vin
            app.updateVinUseCase.updateVin(data.vin)
        }
        // engine state and data to TelemetryTrigger
        app.telematicsFeed.onDeviceData(data)
    }

    /** Every adapter's stored records arrive here, once per read. */
    private fun onRecords(records: List<CachedRecord>) {
        // Runs on Dispatchers.Default. Each batch, an empty one included, is enqueued as it came.
        log("records read: ${records.size}")
        // records to UnidentifiedDrivingRecordsWorker
        com.ut.eld.workers.UnidentifiedDrivingWork.enqueue(this, records)
    }

    override fun onDestroy() {
        log("destroy, disconnecting $flavor")
        // Tear-down order: stop GPS, disconnect the adapter, drop the callbacks, cancel the
        // collectors, stop the telematics feed, then clear isRunning.
        getSystemService(LocationManager::class.java)?.removeUpdates(locationListener)
        disconnect?.invoke()
        disconnect = null
        readRecordsAgain = null
        scope.cancel()
        app.telematicsFeed.stop()
        // Cleared before super.onDestroy, so notifyRecordsPublished stops sending the action once
        // teardown is done.
        isRunning = false
        super.onDestroy()
    }
}
