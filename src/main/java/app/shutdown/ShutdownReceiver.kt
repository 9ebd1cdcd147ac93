/*
 * Handles the device shutdown broadcast for the app. It first logs a snapshot of time, network and
 * vehicle values. It then clears the Bluetooth scan cache and invalidates the ELD state. If the
 * current duty event is driving, it saves the shutdown state to DeviceSettings, stops
 * DevicesService and logs an On Duty event. The time use case is reset only after that event
 * finishes. On every other path the time is reset at once.
 */
package app.shutdown

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ut.eld.App
import com.ut.eld.data.UserData
import com.ut.eld.services.DevicesService
import com.ut.eld.view.Loggable
import core.DeviceSettings
import events.DutyEventUtils
import events.Event
import status.DutyStatus
import usecases.LogEldEventUseCase
import geo.GeoDefaults
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class ShutdownReceiver : BroadcastReceiver(), Loggable {

    override fun logToFile(msg: String) {
        super.logToFile("[SHUTDOWN]: $msg")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action: String? = intent?.action
        // The application context is used because only it can pass the `is App` check below.
        val ctx: Context? = context?.applicationContext
        // Every received action is logged, including actions that are not shutdown.
        logToFile(if (action.isNullOrEmpty()) "Empty or null action!" else action)
        // Nothing else runs unless the context is App and the action is ACTION_SHUTDOWN.
        if (ctx is App && action == Intent.ACTION_SHUTDOWN) {
            // The snapshot is logged first, before any cache or ELD state is cleared.
            logSnapshot(ctx)
            ctx.bluetoothScanResultsRepository.clearScanResultsCache()
            ctx.eld.invalidate()
            val currentDutyEvent: Event? = UserData.currentDutyEvent
            // Shut down while driving: record the state and switch to On Duty
            if (DutyEventUtils.isDriving(currentDutyEvent?.status)) {
                // One UTC instant is shared by the saved shutdown state and the logged event, so
                // both carry the same time.
                val now: DateTime = DateTime.now(DateTimeZone.UTC)
                ctx.specialDrivingUseCase.clear()
                // For example, now.millis 1_000_000 is saved as 1_010_000.
                dispatchToPrefAdapter(now.millis)
                DevicesService.stop(ctx)
                // resetTime is passed as the completion callback, so on this path the reset waits
                // for the duty event logging to finish.
                changeToDutyOn(ctx, now) { resetTime(ctx) }
            } else {
                resetTime(ctx)
            }
        }
    }

    private fun changeToDutyOn(ctx: App, now: DateTime, onCompleted: () -> Unit) {
        val logEldEventUseCase: LogEldEventUseCase? = ctx.logEldEventUseCase
        // When logEldEventUseCase is null, no event is logged and onCompleted runs at once, so the
        // time is still reset on the driving path.
        if (logEldEventUseCase != null) {
            logEldEventUseCase.logEvent(
                DutyStatus.DutyOn,
                now,
                "Mobile Device Shut Down",
                UserData.lastLocation,
                onCompleted
            )
        } else {
            onCompleted()
        }
        // This line runs whether or not an event was logged.
        logToFile("changeStatusToDutyOn")
    }

    private fun resetTime(ctx: App) {
        ctx.timeUseCase.reset()
        logToFile("resetTime")
    }

    /**
     * Only reads and logs values; no state is changed. App time is logged beside raw device UTC
     * time, and again in the home zone.
     */
    private fun logSnapshot(ctx: App) {
        val appTimeStamp: DateTime = ctx.timeUseCase.now()
        val deviceTimeStamp: DateTime = DateTime.now(DateTimeZone.UTC)
        val homeTimeNow: DateTime = appTimeStamp.withZone(ctx.timeUseCase.homeZone())
        val isNetworkAvailable: Boolean = ctx.isNetworkAvailable()
        val odometer: Double = GeoDefaults.odometer
        val engineHours: Double = GeoDefaults.engineHours
        val speed: Float = GeoDefaults.speed
        logToFile(
            "appTimeStamp " + appTimeStamp
                    + ", deviceTimeStamp " + deviceTimeStamp
                    + ", homeTimeNow " + homeTimeNow
        )
        logToFile("isNetworkAvailable " + isNetworkAvailable)
        logToFile(
            "odometer " + odometer
                    + ", engineHours " + engineHours
                    + ", speed " + speed
        )
    }

    /**
     * Only the driving path calls this, so ShutDownWhileDriving is set true only there. The saved
     * time is 10000 ms after the given millis, together with GeoDefaults latitude, longitude and
     * engine hours as a Float.
     */
    private fun dispatchToPrefAdapter(millis: Long) {
        DeviceSettings.setShutDown(true)
        DeviceSettings.setShutDownWhileDriving(true)
        DeviceSettings.saveShutdownState(
            millis + 10000,
            GeoDefaults.latitude,
            GeoDefaults.longitude,
            GeoDefaults.engineHours.toFloat()
        )
        logToFile("dispatchToPrefAdapter")
    }
}
