/*
 * Turns a JSON list of ELD records passed in as worker input into unidentified-driving events and
 * publishes them through the application. doWork parses the records, and handleEldRecords pairs
 * each StartDriving record with the next StopDriving or StopEngine record to build one event.
 * Completed events collect in pendingEvents. logPendingEvents then hands them to the app's use
 * case, adjusts the background service, and returns the worker's Result. The open event,
 * lastLocation and startOdometer are shared between loop iterations, so records must arrive in
 * time order.
 */
package com.ut.eld.workers

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ut.eld.App
import com.ut.eld.api.model.UnidentifiedDrivingEventDto
import com.ut.eld.data.UserData
import com.ut.eld.services.DevicesService
import com.ut.eld.services.ServiceHelper
import com.ut.eld.shared.DateTimeUtil
import com.ut.eld.shared.Pref
import logging.AppLogger
import core.BuildFlavor
import core.FirmwareStore
import units.UnitConversion
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import serialization.DateTimeJsonAdapter
import records.CachedRecord as EldRecord
import records.EventType as RecordEventType

class UnidentifiedDrivingRecordsWorker(
    private val applicationContext: Context,
    private val params: WorkerParameters
) : CoroutineWorker(applicationContext, params) {

    /**
     * Location of the currently open driving segment; set on StartDriving and reset to null after
     * each stop.
     */
    private var lastLocation: Location? = null
    /**
     * Odometer at the open segment's start; 0f means no start value, which makes the stop branch
     * skip the odometer distance.
     */
    private var startOdometer = 0f
    /**
     * Completed events waiting to be published; emptied at the end of every logPendingEvents call.
     */
    private val pendingEvents: MutableList<UnidentifiedDrivingEventDto> = ArrayList()

    /**
     * Whatever Result the if/else produces becomes the worker's result, because it is the last
     * expression inside withContext.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d("UDRecordsWorker", "doWork")
        val inputData = params.inputData
        val serialisedRecordsJson = inputData.getString(EXTRA_ELD_RECORDS)
        if (null != serialisedRecordsJson) {
            Log.d(
                "UDRecordsWorker",
                "doWork, serialisedRecordsJson: $serialisedRecordsJson"
            )
            val eldRecords = parseRecordsJson(serialisedRecordsJson)
            handleEldRecords(eldRecords)
        } else {
            val outputData: Data = Data.Builder()
                .put("result_message_key", "Could not get input records data")
                .build()
            Result.failure(outputData)
        }
    }

    /**
     * Resolves a vehicle id and walks the records in order, then publishes. If a second
     * StartDriving arrives before a stop, the earlier open event is replaced and never queued. A
     * stop with no open event adds nothing but still resets the segment state.
     */
    private fun handleEldRecords(eldRecords: List<EldRecord>): Result {
        Log.d("UDRecordsWorker", "parseEldRecords, eldRecords: $eldRecords")
        log("parseEldRecords ${eldRecords.size}")
        var vehicleId = UserData.currentVehicleId

        // -1L marks no current vehicle, so the stored selection is used instead. A missing or
        // non-numeric stored value ends the work with a failure before any record is read.
        if (vehicleId == -1L) {
            val selectedVehicleId = Pref.getSelectedVehicleId()?.toLongOrNull()
            if (selectedVehicleId == null) {
                log("parseEldRecords. No vehicle selection")
                val outputData: Data = Data.Builder()
                    .put("result_message_key", "No valid vehicle")
                    .build()
                return Result.failure(outputData)
            }

            vehicleId = selectedVehicleId
        }

        var startEvent: UnidentifiedDrivingEventDto? = null
        for (record in eldRecords) {
            log("PROCESSING ${record.id} ${record.time()} is valid ${record.isValid}")
            // Invalid records are skipped entirely and do not open or close a segment.
            if (record.isValid) {
                val eventType = record.eventType()
                val time = record.time()
                val coordinatesString = record.coordinates

                // A null coordinates string is stored on the event as an empty string.
                val coordinatesSafe: String = coordinatesString ?: ""
                val location = if (coordinatesString.isNullOrEmpty()) {
                    null
                } else {
                    parseLocation(coordinatesString)
                }
                // Reverse geocoding runs only when the coordinates parse and the context is the
                // App; otherwise the address stays empty.
                val app = applicationContext as? App
                val locationAddress = if (location != null && app != null) {
                    app.reverseGeocodeProvider.resolve(location)
                } else ""

                val odometer = record.odometer
                val engineHours = record.engineHours
                // Only records timed strictly before the current UTC instant are used, so records
                // dated in the future are ignored.
                if (time.millis < DateTimeUtil.utcNow().millis) {
                    // Event types other than start, stop driving and stop engine fall to the empty
                    // else branch and leave the segment state unchanged.
                    when (eventType) {
                        RecordEventType.StartDriving -> {
                            startEvent = UnidentifiedDrivingEventDto().apply {
                                driverId = UserData.getDriverId()
                                startTime = time.millis
                                odometerStart = odometer
                                engineHoursStart = engineHours
                                coordinatesStart = coordinatesSafe
                                locationFrom = locationAddress
                                id = UUID.randomUUID().toString()
                                vehicleDisplayId = Pref.getVehicleName()
                                vehicleInternalId = vehicleId
                                type = UnidentifiedDrivingEventDto.Type.Unidentified
                            }
                            lastLocation = location
                            startOdometer = odometer
                        }
                        RecordEventType.StopDriving,
                        RecordEventType.StopEngine -> {
                            val stopEvent = startEvent
                            stopEvent?.run {
                                endTime = time.millis
                                odometerEnd = odometer
                                engineHoursEnd = engineHours
                                locationTo = locationAddress
                                coordinatesEnd = coordinatesSafe
                                // The odometer distance applies only when both readings are
                                // non-zero and the odometer rose. For example, a start of 100.0
                                // and a stop of 112.5 give 12.5. In the BlueFire flavor that 12.5
                                // is multiplied by the conversion factor and rounded; with a
                                // factor of 1.609 the product 20.1125 becomes 20.11.
                                if (odometer != 0f && startOdometer != 0f && odometer > startOdometer) {
                                    var odometerDiff = odometer - startOdometer
                                    if(BuildFlavor.BlueFire == FirmwareStore.flavor()) {
                                        val targetUnit = UnitConversion.conversionFactor()
                                        odometerDiff = roundToTwoDecimals(odometerDiff * targetUnit)
                                    }
                                    distance = odometerDiff
                                } else {
                                    // When the odometer cannot be used, distance is assigned here
                                    // only if both the start and stop locations were parsed.
                                    // Otherwise distance keeps its value from
                                    // UnidentifiedDrivingEventDto().
                                    val lastLocationSafe = lastLocation
                                    if(lastLocationSafe != null && location != null) {
                                        distance = distanceBetween(lastLocationSafe.time, location.time)
                                    }
                                }
                                pendingEvents.add(this)
                            }
                            // The segment is reset after every stop record, whether or not an
                            // event was queued.
                            startEvent = null
                            lastLocation = null
                            startOdometer = 0f
                        }
                        else -> {}
                    }
                }
            }
        }

        return logPendingEvents()
    }

    private fun distanceBetween(startLocationTime: Long, endLocationTime: Long): Float {
        return 0f
    }

    /**
     * Expects "latitude,longitude", for example "40.7, -74.0". Because dropLastWhile removes
     * trailing empty parts, "40.7," keeps one part. The parts[1] index error, or a non-numeric
     * part, is caught and yields null.
     */
    private fun parseLocation(locationString: String): Location? {
        if (locationString.isEmpty()) return null
        try {
            val parts = locationString.split(',').dropLastWhile { it.isEmpty() }
            val latitude = parts[0].trim { it <= ' ' }
            val longitude = parts[1].trim { it <= ' ' }
            val location = Location("")
            location.latitude = latitude.toDouble()
            location.longitude = longitude.toDouble()
            return location
        } catch (ignore: Exception) {
            return null
        }
    }

    /**
     * Gson needs the TypeToken to keep the list's element type, and the registered adapter handles
     * DateTime fields.
     */
    private fun parseRecordsJson(jsonString: String): List<EldRecord> {
        val type = object : TypeToken<ArrayList<EldRecord>>() {}.type
        val dateTimeAdapter = DateTimeJsonAdapter()
        val gson = GsonBuilder().registerTypeAdapter(DateTime::class.java, dateTimeAdapter).create()
        return gson.fromJson<MutableList<EldRecord>>(jsonString, type)
    }

    /**
     * Rounds through BigDecimal with HALF_UP at two places; for example, 20.115 becomes 20.12 when
     * its double value is exact enough.
     */
    private fun roundToTwoDecimals(data: Float): Float {
        val bd = BigDecimal.valueOf(data.toDouble())
        return bd.setScale(2, RoundingMode.HALF_UP).toFloat()
    }

    /**
     * Builds the final Result. With events queued and an App context, it publishes them, stops the
     * service, and succeeds. With events but no App, it fails. With no events, it stops and
     * restarts the service and still succeeds.
     */
    private fun logPendingEvents() : Result {
        Log.d("UDRecordsWorker", "logUnidentifiedDriving")
        val result: Result
        if (pendingEvents.isNotEmpty()) {
            log("logUnidentifiedDriving. Trying to log ${pendingEvents.size}")
            val app = applicationContext as? App
            if (app != null) {
                app.unidentifiedDrivingUseCase.publish(pendingEvents)
                ServiceHelper.ensureStopped(applicationContext)
                val outputData: Data = Data.Builder()
                    .put("result_message_key", "Eld records has been published")
                    .build()
                result = Result.success(outputData)
            } else {
                val outputData: Data = Data.Builder()
                    .put("result_message_key", "Could not get app instance")
                    .build()
                result = Result.failure(outputData)
            }
        } else {
            log("logUnidentifiedDriving. Nothing to log.")
            ServiceHelper.ensureStopped(applicationContext)
            ServiceHelper.ensureStarted(applicationContext)
            val outputData: Data = Data.Builder()
                .put("result_message_key", "No records to publish")
                .build()
            result = Result.success(outputData)
        }
        // The BlueFire notification runs on every outcome, including failure and the empty case.
        if(BuildFlavor.BlueFire == FirmwareStore.flavor()) {
            DevicesService.notifyRecordsPublished(applicationContext)
        }
        // Clearing here keeps a later call on this instance from publishing the same events again.
        pendingEvents.clear()
        Log.d("UDRecordsWorker", "logUnidentifiedDriving, result: $result")

        return result
    }

    private fun log(message: String) {
        AppLogger.write("[SERVICE]: $message")
    }

    companion object {
        /**
         * Input Data key under which the caller must put the JSON array of records; without it
         * doWork fails at once.
         */
        const val EXTRA_ELD_RECORDS = "eld_records_key"
    }
}
