package time

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import kotlin.math.abs

/** The app's clock: device time corrected by the last known server time. */
interface TimeNowUseCase {
    /** Now, in UTC. */
    fun now(): DateTime

    /** Same as [now]. */
    val utcNow: DateTime

    /** The driver's home terminal time zone. */
    fun homeZone(): DateTimeZone

    fun getState(): TimeState

    /** Forgets the server time; the device clock is used again until the next sync. */
    fun reset()

    sealed class TimeState {
        /** No server time known: the device clock cannot be checked. */
        object NotSyncedTimeState : TimeState()

        /** The device clock differs from the server's by [drift] ms; more than [tolerance] ms is a drift. */
        class SyncedTimeState(private val drift: Long, private val tolerance: Long) : TimeState() {
            fun hasDrift(): Boolean = abs(drift) > tolerance

            fun driftMillis(): Long = abs(drift)
        }
    }
}
