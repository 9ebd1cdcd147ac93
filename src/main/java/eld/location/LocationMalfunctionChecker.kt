/*
 * Decides on each check whether to clear or log the positioning malfunction. With an active
 * positioning event, it clears the event once the repository's power-on duration over the last 24
 * hours (flag true) reaches one hour. Otherwise it logs a new malfunction once that duration with
 * flag false reaches one hour. Either outcome saves the check time first, and a feature flag skips
 * the whole check.
 */
package eld.location

import com.ut.eld.md.model.MdEventCode
import com.ut.eld.view.Loggable
import datatransfer.LogMdEventUseCase
import telemetry.EngineState
import events.EldEvents
import events.EldEventsRepository
import features.FeatureFlags
import mdcheck.CheckResult
import time.TimeNowUseCase
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

class LocationMalfunctionChecker(
    private val logMdEventUseCase: LogMdEventUseCase,
    private val eldEventsRepository: EldEventsRepository,
    private val locationStateRepository: LocationStateRepository,
    private val timeNowUseCase: TimeNowUseCase
) : MalfunctionCheck, Loggable {

    companion object {
        /**
         * 24 hours is 86,400,000 ms, which fits the Int that minusMillis takes.
         */
        private val dayMillis = TimeUnit.HOURS.toMillis(24).toInt()
        private val halfHourMillis = TimeUnit.MINUTES.toMillis(30).toInt()

        val checkRangeStartMillis: Int = dayMillis
        private val hourMillis = TimeUnit.HOURS.toMillis(1).toInt()
        private val maxGapMillis = TimeUnit.MINUTES.toMillis(10).toInt()
        private val minDurationMillis = hourMillis
    }

    private val positioningCode = MdEventCode.MulfunctionCode.Positioning

    /**
     * Each read calls now() again, so the range end, the saved check time and the event time can
     * differ slightly.
     */
    private val utcNow: DateTime
        get() = timeNowUseCase.now()

    override suspend fun checkMalfunction(): CheckResult {

        // Na also comes back when a duration stays under an hour, so it only means nothing was
        // written.
        return if (FeatureFlags.skipLocationMalfunction.isEnabled()) {
            CheckResult.Na
        } else {
            // An active positioning malfunction may be cleared, otherwise a new one may be logged
            if (eldEventsRepository.hasActiveEvent(EldEvents.EventCategory, positioningCode)) {
                val start = utcNow.minusMillis(checkRangeStartMillis)
                val clearDuration = locationStateRepository.getDuration(
                    start,
                    utcNow,
                    EngineState.PowerOn,
                    true
                )
                log("clearDuration: $clearDuration")

                // Example: 3,599,999 ms returns Na, while 3,600,000 ms or more clears the event.
                if (clearDuration < minDurationMillis) {
                    CheckResult.Na
                } else {
                    // Saved before the event is logged, so it is recorded even if logging throws.
                    locationStateRepository.saveCheckTime(utcNow)

                    logMdEventUseCase.logCleared(
                        positioningCode,
                        utcNow
                    )
                    logToFile("Malfunction cleared")
                    CheckResult.Cleared
                }
            } else {
                val start = utcNow.minusMillis(checkRangeStartMillis)
                val createDuration = locationStateRepository.getDuration(
                    start,
                    utcNow,
                    EngineState.PowerOn,
                    false
                )
                log("createDuration: $createDuration")

                // Mirrors the clear path with the flag false.
                if (createDuration < minDurationMillis) {
                    CheckResult.Na
                } else {
                    locationStateRepository.saveCheckTime(utcNow)

                    logMdEventUseCase.logMalfunction(
                        positioningCode,
                        "No location for predefined duration of time",
                        utcNow
                    )
                    CheckResult.Logged
                }
            }
        }
    }

    /**
     * Both overrides prefix messages with [ELD_LOCATION] before delegating to Loggable.
     */
    override fun log(msg: String) {
        super.log("[ELD_LOCATION]: $msg")
    }

    override fun logToFile(msg: String) {
        super.logToFile("[ELD_LOCATION]: $msg")
    }
}
