/*
 * Connects the app to a Bluetooth tracker through the tracker SDK and turns what the tracker sends
 * into app state. Device callbacks in deviceListener go through setState, which publishes a
 * ConnectionState and resets the session for every state except Connected. When the device reports
 * ready, syncTracker sends a fixed batch of requests, and the replies arrive in callbacks. Live
 * telemetry events are queued in eventQueue and acknowledged. Each virtual dashboard update stores
 * the snapshot and the supported parameter ids before reportSnapshot copies the converted readings
 * into TelemetryValueHolder, and the report depends on that order.
 */
package pacific

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.pt.sdk.BaseRequest
import com.pt.sdk.BaseResponse
import com.pt.sdk.SystemVar
import com.pt.sdk.TSError
import com.pt.sdk.TelemetryEvent
import com.pt.sdk.TrackerManager
import com.pt.sdk.TrackerManagerCallbacks
import com.pt.sdk.VirtualDashboard
import com.pt.sdk.request.GetStoredEventsCount
import com.pt.sdk.request.GetSystemVar
import com.pt.sdk.request.GetTrackerInfo
import com.pt.sdk.request.inbound.SPNEventRequest
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest
import com.pt.sdk.request.inbound.TelemetryEventRequest
import com.pt.sdk.response.ClearDiagTroubleCodesResponse
import com.pt.sdk.response.ClearStoredEventsResponse
import com.pt.sdk.response.ConfigureSPNEventResponse
import com.pt.sdk.response.GetDiagTroubleCodesResponse
import com.pt.sdk.response.GetStoredEventsCountResponse
import com.pt.sdk.response.GetSystemVarResponse
import com.pt.sdk.response.GetTrackerInfoResponse
import com.pt.sdk.response.GetVehicleInfoResponse
import com.pt.sdk.response.RetrieveStoredEventsResponse
import com.pt.sdk.response.SetSystemVarResponse
import com.pt.sdk.response.outbound.AckEvent
import com.pt.sdk.response.outbound.AckSPNEvent
import com.pt.ws.TrackerInfo
import connection.ConnectionInfo
import connection.ConnectionState
import core.BuildFlavor
import core.FileLogger
import core.FlavorProvider
import app.eld.EldDeviceData
import app.eld.approxEqual as isEqualTo
import app.eld.roundToFloat
import events.EventQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.telemetry2.TelemetryValueHolder

/**
 * Constructing this class does not create the SDK manager. It is created on first use of
 * trackerManager or session, for example by connect, disconnect or connectionInfo. Reading
 * stateFlow or uiState does not create it.
 */
class PacificWrapper(private val context: Context) {

    /**
     * Holds the latest dashboard snapshot. It stays null until the first dashboard update, and
     * reportSnapshot does nothing while it is null.
     */
    private var snapshot: VirtualDashboard.Snapshot? = null
    /**
     * Holds the last launched connect block so that connect can ignore calls while that block is
     * still running.
     */
    private var connectJob: Job? = null
    /**
     * Each dashboard update replaces this set as a whole. readParam and isParamSupported both
     * check ids against it.
     */
    private var supportedParams = hashSetOf<Int>()

    /**
     * This must be lazy because deviceListener and callbacks are declared further down. An eager
     * initializer would run before they are assigned and would register unset listeners.
     */
    private val trackerManager: TrackerManager by lazy {
        TrackerManager(context).apply {
            setConnectionObserver(deviceListener)
            setTrackerManagerCallbacks(callbacks)
            setVirtualDashboard(true)
        }
    }

    /**
     * Creating the session forces trackerManager into existence. setState calls reset on it, so
     * the first non-Connected state also builds both objects.
     */
    private val session by lazy {
        SessionController(trackerManager)
    }

    /**
     * Receives live telemetry events and the VIN and supplies uiState. stored events go to session
     * instead.
     */
    private val eventQueue = EventQueue()

    /**
     * Starts as Idle, and every state emitted in this class carries defaultModel as its model.
     */
    private val mutableState = MutableStateFlow<ConnectionState>(
        value = ConnectionState.Idle(model = defaultModel)
    )

    val uiState: StateFlow<EldDeviceData>
        get() = eventQueue.uiState

    /**
     * Read-only view of mutableState, so only setState and storeFirmware can change the connection
     * state.
     */
    val stateFlow: StateFlow<ConnectionState> = mutableState

    val connectionInfo: StateFlow<ConnectionInfo>
        get() = session.connectionInfo

    /**
     * Each callback logs, and most then map to a ConnectionState. a starts syncTracker and leaves
     * the state unchanged, and f only logs.
     */
    private val deviceListener = object : x3.b {
        override fun e(device: BluetoothDevice) {
            logInfo("onDeviceConnecting")
            setState(ConnectionState.Connecting(model = defaultModel))
        }

        override fun c(device: BluetoothDevice) {
            logInfo("onDeviceConnected")
            setState(ConnectionState.Connected(model = defaultModel))
        }

        // A failed connect publishes Disconnected, the same as a real disconnect, so the session
        // is reset in both cases.
        override fun b(device: BluetoothDevice, reason: Int) {
            logInfo("onDeviceFailedToConnect reason -> $reason")
            setState(ConnectionState.Disconnected(model = defaultModel))
        }

        // syncTracker runs each time this fires, so every readiness event sends the full request
        // batch again.
        override fun a(device: BluetoothDevice) {
            logInfo("onDeviceReady")
            syncTracker()
        }

        override fun f(device: BluetoothDevice) {
            logInfo("onDeviceDisconnecting")
        }

        override fun d(device: BluetoothDevice, reason: Int) {
            logInfo("onDeviceDisconnected: reason -> $reason")
            setState(ConnectionState.Disconnected(model = defaultModel))
        }
    }

    private val callbacks = object : TrackerManagerCallbacks() {

        // The snapshot and parameter set are stored before reportSnapshot because reportSnapshot
        // reads both fields.
        override fun onVirtualDashboardUpdated(address: String?, updatedParams: MutableList<Int>?) {
            setSnapshot(trackerManager.virtualDashboard.get())
            // A null list becomes an empty set. readParam then returns -1.0 for every id and
            // nothing supported gets written.
            setSupportedParams(updatedParams?.toHashSet() ?: hashSetOf())
            reportSnapshot()
        }

        override fun onFileUpdateStarted(address: String?, file: String?) {
            logInfo("onFileUpdateStarted $address, $file")
        }

        override fun onFileUpdateProgress(address: String?, progress: Int) {
            logInfo("onFileUpdateProgress $address, $progress")
        }

        override fun onFileUpdateCompleted(address: String?) {
            logInfo("onFileUpdateCompleted $address,")
        }

        override fun onFileUpdateFailed(address: String?, error: TSError?) {
            logInfo("onFileUpdateFailed $address, $error")
        }

        override fun onFwUpdated(address: String?, ti: TrackerInfo?) {
            logInfo("onFwUpdated $address, $ti")
        }

        override fun onFwUptodate(address: String?) {
            logInfo("onFwUptodate $address")
        }

        // The event is queued before it is acknowledged. A null request is dropped and gets no
        // acknowledgement.
        override fun onRequest(address: String?, request: TelemetryEventRequest?) {
            request?.let {
                eventQueue.onTelemetryEvent(it)
                sendResponse(it.mTm.toAckEvent())
            }
        }

        // SPN events are only acknowledged, with 0 and the request's mSen, and are not queued.
        override fun onRequest(address: String?, request: SPNEventRequest?) {
            request?.let {
                sendResponse(AckSPNEvent(0, request.mSen))
            }
        }

        // Passes mTm through even when the request is null, in which case session receives null.
        override fun onRequest(address: String?, request: StoredTelemetryEventRequest?) {
            session.onStoredTelemetryEvent(request?.mTm)
        }

        override fun onResponse(address: String?, response: GetTrackerInfoResponse?) {
            logInfo("onResponse $address, $response GetTrackerInfoResponse.... ${response?.mTi?.mvi?.text}")
            // The VIN is used only when the product string contains "30" and the response has a
            // VIN key. Firmware is stored only when the mvi text is not empty.
            response?.let {
                if (it.mTi.product.contains("30")) {
                    if (it.containsKey(BaseResponse.Key.VIN)) {
                        if (it.mTi.mvi.text.isNotEmpty()) {
                            storeFirmware(firmware = it.mTi.mvi.text)
                        }
                        // A missing VIN value is passed on as an empty string instead of null.
                        val vin = it.getValue(BaseResponse.Key.VIN) ?: ""
                        eventQueue.updateVin(vin)
                        logDebug("GetTrackerInfoResponse GOT VIN $vin")
                    }
                }
            }
        }

        override fun onResponse(address: String?, response: GetSystemVarResponse?) {
            logInfo("onResponse $address, $response GetSystemVarResponse")
        }

        override fun onResponse(address: String?, response: SetSystemVarResponse?) {
            logInfo("onResponse $address, $response SetSystemVarResponse")
        }

        // The stored events count goes to session, and the other responses below are only logged.
        override fun onResponse(address: String?, response: GetStoredEventsCountResponse?) {
            session.onStoredEventsCount(response)
        }

        override fun onResponse(address: String?, response: RetrieveStoredEventsResponse?) {
            logInfo("onResponse $address, $response RetrieveStoredEventsResponse")
        }

        override fun onResponse(address: String?, response: ClearStoredEventsResponse?) {
            logInfo("onResponse $address, $response ClearStoredEventsResponse")
        }

        override fun onResponse(address: String?, response: ConfigureSPNEventResponse?) {
            logInfo("onResponse $address, $response ConfigureSPNEventResponse")
        }

        override fun onResponse(address: String?, response: GetDiagTroubleCodesResponse?) {
            logInfo("onResponse $address, $response GetDiagTroubleCodesResponse")
        }

        override fun onResponse(address: String?, response: ClearDiagTroubleCodesResponse?) {
            logInfo("onResponse $address, $response ClearDiagTroubleCodesResponse")
        }

        override fun onResponse(address: String?, response: GetVehicleInfoResponse?) {
            logInfo("onResponse $address, $response GetVehicleInfoResponse")
        }
    }

    fun setSnapshot(snapshot: VirtualDashboard.Snapshot?) {
        this.snapshot = snapshot
    }

    fun setSupportedParams(set: HashSet<Int>) {
        this.supportedParams = set
    }

    /**
     * Sends four requests in this order. Tracker info leads to the VIN and firmware handling, the
     * stored events count goes to session, and the two system variable replies are only logged.
     */
    private fun syncTracker() {
        logDebug("syncTracker")
        sendRequests(
            GetTrackerInfo(),
            GetStoredEventsCount(),
            GetSystemVar(
                SystemVar.EVENTS_STORED
            ),
            GetSystemVar(
                SystemVar.UART_STREAM_TOGGLE
            )
        )
    }

    /**
     * Only one connect block runs at a time, and later calls return at once while it is active.
     * The work runs on Dispatchers.IO in the process-wide scope, so no single screen owns it.
     */
    fun connect(device: BluetoothDevice) {
        if (connectJob?.isActive == true) {
            logDebug("connect: connecting. Skip!")
            return
        }
        connectJob = scope.launch(Dispatchers.IO) {
            logDebug("connect ${device.address}")
            try {
                trackerManager.connect(device).r0()
            } catch (ex: Throwable) {
                logError("connect", ex)
            }
        }
    }

    /**
     * Unlike connect, this runs on the caller's thread and is not guarded.
     */
    fun disconnect() {
        trackerManager.disconnect().k()
    }

    /**
     * Requests are sent one after another in argument order, each with null for the two trailing
     * arguments.
     */
    private fun sendRequests(vararg requests: BaseRequest) {
        requests.forEach { request ->
            trackerManager.sendRequest(
                request,
                null,
                null
            )
        }
    }

    private fun sendResponse(response: BaseResponse) {
        trackerManager.sendResponse(
            response,
            null,
            null
        )
    }

    /**
     * Every state other than Connected, including Connecting, clears the session. A new connection
     * therefore starts with a fresh session.
     */
    private fun setState(state: ConnectionState) {
        mutableState.value = state
        if (state !is ConnectionState.Connected) {
            session.reset()
        }
    }

    /**
     * Builds the acknowledgement from the event's sequence number as text and its date string,
     * with 0 as the first argument.
     */
    private fun TelemetryEvent.toAckEvent(): AckEvent {
        return AckEvent(
            0,
            this.mSeq.toString(),
            this.mDateTime.toDateString()
        )
    }

    /**
     * Returns without doing anything when no snapshot has arrived. Unsupported parameters read as
     * -1.0, so the fuel fields below are written only when their value is not -1.0. Temperature,
     * level and pressure fields are written whenever their id is supported.
     */
    private fun reportSnapshot() {
        snapshot?.let {
            // The bus uses parameter id 0 and an integer sentinel of -1, unlike the -1.0 used by
            // the Double readings.
            val fuelBusValue = if (isParamSupported(0)) it.bus else -1
            val fuelUsed = readParam(197) { it.totalFuelUsed.toDouble() }
            val engineOdometers = readParam(192) { it.engineOdometer.toDouble() }
            val fuelLevel = readParam(136) { it.fuelLevelPercent.toDouble() }
            val fuelLevel2 = readParam(145) { it.fuelLevel2Percent.toDouble() }
            val engineFuelEconomy = readParam(161) { it.engineFuelEconomy.toDouble() }
            val engineCoolantTemp = readParam(135) { it.coolantTemperature.toDouble() }
            val engineCoolantLevel = readParam(134) { it.coolantLevelPercent.toDouble() }
            val engineOilTemp = readParam(133) { it.oilTemperature.toDouble() }
            val engineOilPressure = readParam(131) { it.oilPressure.toDouble() }
            val transmissionOilTemp = readParam(144) { it.transmissionOilTemperature.toDouble() }

            // This is a local copy. It is updated next to the holder's value so the equality check
            // below sees a newly locked bus on this same snapshot.
            var lastFuelBusValue = TelemetryValueHolder.lastFuelBusValue

            // Collects a multi-line dump of every raw value for the verbose log at the end. It
            // holds the values as read, before conversion.
            var logBuilder = "\n------------------------------------\nPacific data\n------------------------------------"
            logBuilder += "\nfuelBus = ${describeFuelBus(fuelBusValue)}"
            logBuilder += "\nfuelBusValue = $fuelBusValue"
            logBuilder += "\nlastFuelBusValue = $lastFuelBusValue"
            logBuilder += "\nfuelUsed = $fuelUsed"
            logBuilder += "\nengineOdometers = $engineOdometers"
            logBuilder += "\nfuelLevel = $fuelLevel"

            logBuilder += "\nfuelLevel2 = $fuelLevel2"
            logBuilder += "\nengineFuelEconomy = $engineFuelEconomy"
            logBuilder += "\nengineCoolantTemp = $engineCoolantTemp"
            logBuilder += "\nengineCoolantLevel = $engineCoolantLevel"
            logBuilder += "\nengineOilTemp = $engineOilTemp"
            logBuilder += "\nengineOilPressure = $engineOilPressure"
            logBuilder += "\ntransmissionOilTemp = $transmissionOilTemp"
            logBuilder += "\n------------------------------------"

            // The first bus value seen while the holder's value is -1 becomes the locked bus.
            // Fuel used and odometer are only written while later readings report that same bus.
            // Example: a held -1 and a reading of 4 store 4, so a later reading of 2 leaves
            // both untouched.
            if (fuelBusValue != -1) {
                if (lastFuelBusValue == -1) {
                    TelemetryValueHolder.lastFuelBusValue = fuelBusValue
                    lastFuelBusValue = fuelBusValue
                }
                if (lastFuelBusValue == fuelBusValue) {
                    if (!fuelUsed.isEqualTo(-1.0)) {
                        // The tracker value is converted to gallons before it is stored, and the
                        // log line records both the liters and the stored result.
                        TelemetryValueHolder.fuelUsed = fuelUsed.litersToGallons()
                        FileLogger.i(
                            "PacificWrapperV2",
                            "if (!fuelUsed.isEqualTo(-1.0)). " +
                                    "Liters from ELD fuelUsed = $fuelUsed. In gallons = ${fuelUsed.litersToGallons()}" +
                                    " And assigning to FuelUsed = ${TelemetryValueHolder.fuelUsed} "
                        )
                    }
                    if (!engineOdometers.isEqualTo(-1.0)) {
                        // The odometer goes through toMilesIfPositive, is rounded to two decimals
                        // and is stored as fuelEconomyMiles.
                        TelemetryValueHolder.fuelEconomyMiles = engineOdometers.toMilesIfPositive().roundToFloat(2)
                    }
                }
            }

            // The first fuel level decides whether anything is written. A second level alone is
            // ignored.
            if (!fuelLevel.isEqualTo(-1.0)) {
                when {
                    // When both levels are present the stored value is their mean, for example 40
                    // and 60 give 50.
                    !fuelLevel2.isEqualTo(-1.0) -> {
                        TelemetryValueHolder.fuelLevel = (fuelLevel.toFloat() + fuelLevel2.toFloat()) / 2
                    }

                    else -> {
                        TelemetryValueHolder.fuelLevel = (fuelLevel).toFloat()
                    }
                }
            }

            // Each of these writes depends only on support. Temperatures are converted to
            // Fahrenheit, while level and pressure are stored as raw floats.
            if (isParamSupported(135)) {
                TelemetryValueHolder.engineCoolantTemp = engineCoolantTemp.toFahrenheit()
            }
            if (isParamSupported(134)) {
                TelemetryValueHolder.engineCoolantLevel = (engineCoolantLevel).toFloat()
            }

            if (isParamSupported(133)) {
                TelemetryValueHolder.engineOilTemp = engineOilTemp.toFahrenheit()
            }
            if (isParamSupported(131)) {
                TelemetryValueHolder.engineOilPressure = (engineOilPressure).toFloat()
            }

            if (isParamSupported(144)) {
                TelemetryValueHolder.transmissionOilTemp = transmissionOilTemp.toFahrenheit()
            }

            // Writes two logs for each report: the multi-line verbose dump and a single tagged
            // line of the main values.
            FileLogger.v(logBuilder)

            FileLogger.l(
                "[Pacific_TM]",
                "fuelLevel = $fuelLevel | fuelUsed = $fuelUsed | " +
                        "engineCoolantTemp = $engineCoolantTemp | engineCoolantLevel = $engineCoolantLevel | " +
                        "engineOilTemp = $engineOilTemp | engineOilPressure = $engineOilPressure | " +
                        " transmissionOilTemp = $transmissionOilTemp"
            )
        }
    }

    // Parameters the tracker did not report as supported read as -1.0
    private fun readParam(paramId: Int, value: () -> Double): Double {
        // The lambda runs only for supported ids, so the snapshot fields of unsupported parameters
        // are never read.
        return if (supportedParams.contains(paramId)) value() else -1.0
    }

    /**
     * This getter is evaluated on every access and returns the lifecycle scope of the whole
     * process, not of a screen.
     */
    private val scope get() = ProcessLifecycleOwner.get().lifecycleScope

    private fun isParamSupported(id: Int): Boolean {
        return supportedParams.contains(id)
    }

    /**
     * Treats the value as bit flags, where 1, 2 and 4 each add a bus name joined by "/". For
     * example, 5 gives "OBD-II/J1939" and 0 gives "---".
     */
    private fun describeFuelBus(fuelBusValue: Int): String {
        return buildString {
            if (fuelBusValue and 1 != 0) append("OBD-II")
            if (fuelBusValue and 2 != 0) {
                if (isNotEmpty()) append("/")
                append("J1708")
            }
            if (fuelBusValue and 4 != 0) {
                if (isNotEmpty()) append("/")
                append("J1939")
            }
            if (isEmpty()) append("---")
        }
    }

    /**
     * The firmware always goes to FlavorProvider. It is copied into the published state only when
     * that state is currently Connected.
     */
    private fun storeFirmware(firmware: String) {
        FlavorProvider.updateFirmware(firmware)
        (mutableState.value as? ConnectionState.Connected)?.let {
            mutableState.value = it.copy(firmware = firmware)
        }
    }

    private fun logInfo(msg: String) {
        Log.i("PacificWrapperV2]", withThreadPrefix(msg))
    }

    private fun logDebug(msg: String) {
        Log.d(LOGGER_TAG, withThreadPrefix(msg))
    }

    private fun logError(msg: String, throwable: Throwable) {
        Log.d(LOGGER_TAG, withThreadPrefix(msg), throwable)
    }

    /**
     * Prefixes the message with the calling thread's id, for example "[PCF]: [12]: connect" on
     * thread 12.
     */
    private fun withThreadPrefix(msg: String): String {
        return "[PCF]: [${Thread.currentThread().id}]: $msg"
    }

    companion object {
        private const val LOGGER_TAG = "PacificWrapperV2"
        /**
         * Used as the model for every ConnectionState this class emits.
         */
        private val defaultModel = BuildFlavor.PacificTrack
    }
}

/**
 * These file-private extensions forward to the same-named functions in app.telemetry2, so the
 * conversions can be called with dot syntax in reportSnapshot.
 */
private fun Double.litersToGallons() = app.telemetry2.litersToGallons(this)
private fun Double.toFahrenheit() = app.telemetry2.toFahrenheit(this)
private fun Double.toMilesIfPositive() = app.telemetry2.toMilesIfPositive(this)
