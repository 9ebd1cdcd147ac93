// Stand-in for the Pacific Track tracker SDK (com.pt.sdk: TrackerManager, its callbacks, the
// virtual dashboard, requests/responses base types, telemetry events) and for the tracker itself:
// only the members the app calls. The test or the start plays the tracker by calling the observer
// and the TrackerManagerCallbacks registered here; requests and responses sent to the tracker are
// recorded in sentRequests / sentResponses (acks included).
package com.pt.sdk

import android.bluetooth.BluetoothDevice
import android.content.Context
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
import com.pt.ws.TrackerInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TrackerManager(context: Context) {
    var registeredObserver: x3.b? = null
        private set
    var registeredCallbacks: TrackerManagerCallbacks? = null
        private set
    var device: BluetoothDevice? = null
        private set
    val virtualDashboard = VirtualDashboard()
    val sentRequests = mutableListOf<BaseRequest>()
    val sentResponses = mutableListOf<BaseResponse>()

    init {
        last = this
    }

    fun setConnectionObserver(observer: x3.b) {
        this.registeredObserver = observer
    }

    fun setTrackerManagerCallbacks(callbacks: TrackerManagerCallbacks) {
        this.registeredCallbacks = callbacks
    }

    fun setVirtualDashboard(enabled: Boolean) {
    }

    /** r0() waits for the connect request: here it only records the device; the player reports the link. */
    fun connect(device: BluetoothDevice) = ConnectRequest(device)

    /** k() waits for the disconnect: the tracker reports disconnecting and disconnected (reason 0). */
    fun disconnect() = DisconnectRequest()

    fun sendRequest(request: BaseRequest, success: Any?, failure: Any?) {
        sentRequests += request
    }

    fun sendResponse(response: BaseResponse, success: Any?, failure: Any?) {
        sentResponses += response
    }

    inner class ConnectRequest(private val target: BluetoothDevice) {
        fun r0() {
            device = target
        }
    }

    inner class DisconnectRequest {
        fun k() {
            val d = device ?: return
            device = null
            registeredObserver?.f(d)
            registeredObserver?.d(d, 0)
        }
    }

    companion object {
        /** The manager most recently created, so a player can reach the registered observer and callbacks. */
        @JvmStatic
        var last: TrackerManager? = null
    }
}

abstract class TrackerManagerCallbacks {
    open fun onVirtualDashboardUpdated(address: String?, updatedParams: MutableList<Int>?) {}
    open fun onFileUpdateStarted(address: String?, file: String?) {}
    open fun onFileUpdateProgress(address: String?, progress: Int) {}
    open fun onFileUpdateCompleted(address: String?) {}
    open fun onFileUpdateFailed(address: String?, error: TSError?) {}
    open fun onFwUpdated(address: String?, ti: TrackerInfo?) {}
    open fun onFwUptodate(address: String?) {}
    open fun onRequest(address: String?, request: TelemetryEventRequest?) {}
    open fun onRequest(address: String?, request: SPNEventRequest?) {}
    open fun onRequest(address: String?, request: StoredTelemetryEventRequest?) {}
    open fun onResponse(address: String?, response: GetTrackerInfoResponse?) {}
    open fun onResponse(address: String?, response: GetSystemVarResponse?) {}
    open fun onResponse(address: String?, response: SetSystemVarResponse?) {}
    open fun onResponse(address: String?, response: GetStoredEventsCountResponse?) {}
    open fun onResponse(address: String?, response: RetrieveStoredEventsResponse?) {}
    open fun onResponse(address: String?, response: ClearStoredEventsResponse?) {}
    open fun onResponse(address: String?, response: ConfigureSPNEventResponse?) {}
    open fun onResponse(address: String?, response: GetDiagTroubleCodesResponse?) {}
    open fun onResponse(address: String?, response: ClearDiagTroubleCodesResponse?) {}
    open fun onResponse(address: String?, response: GetVehicleInfoResponse?) {}
}

/** Live parameters of the tracker; the player fills [snapshot] before reporting an update. */
class VirtualDashboard {
    var snapshot = Snapshot()

    fun get(): Snapshot = snapshot

    class Snapshot {
        var bus = 0
        var totalFuelUsed = 0f
        var engineOdometer = 0f
        var fuelLevelPercent = 0f
        var fuelLevel2Percent = 0f
        var engineFuelEconomy = 0f
        var coolantTemperature = 0f
        var coolantLevelPercent = 0f
        var oilTemperature = 0f
        var oilPressure = 0f
        var transmissionOilTemperature = 0f
    }
}

abstract class BaseRequest {
    override fun toString(): String = javaClass.simpleName
}

open class BaseResponse {
    val values = HashMap<Key, String>()

    fun containsKey(key: Key): Boolean = values.containsKey(key)

    fun getValue(key: Key): String? = values[key]

    enum class Key { VIN }
}

enum class SystemVar { EVENTS_STORED, UART_STREAM_TOGGLE }

class TSError

class SPNEvent

/** Event kinds the tracker reports. */
enum class EventKind { PERIODIC, ENGINE_ON, ENGINE_OFF, TRIP_START, TRIP_STOP }

class Geoloc(val mLatitude: Double, val mLongitude: Double, val mSatCount: Int, val mHdop: Double)

/** The tracker's event time (UTC millis). */
class EventDateTime(val millis: Long) {
    fun toDateString(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
}

/** One telemetry event: speed in km/h, odometer in km, engine hours in hours. */
class TelemetryEvent(
    val mSeq: Int,
    val mDateTime: EventDateTime,
    val mEvent: EventKind,
    val mVelocity: Double,
    val mRpm: Int,
    val mOdometer: Double,
    val mEngineHours: Double,
    val mGeoloc: Geoloc,
)
