package time

import com.ut.eld.shared.Pref
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.concurrent.TimeUnit

/**
 * System clock, corrected by the offset to the server time given to [setServerTime]. A device clock
 * more than [tolerance] ms off the server time (ELD rule: 10 minutes) is reported as a drift.
 */
class TimeNowUseCaseImpl(
    private val clock: () -> Long = System::currentTimeMillis,
    private val tolerance: Long = TimeUnit.MINUTES.toMillis(10)
) : TimeNowUseCase {
    @Volatile
    private var offsetMillis: Long? = null

    /** The server said it is [serverMillis] now. */
    fun setServerTime(serverMillis: Long) {
        offsetMillis = serverMillis - clock()
    }

    override fun now(): DateTime = DateTime(clock() + (offsetMillis ?: 0L), DateTimeZone.UTC)

    override val utcNow: DateTime get() = now()

    override fun homeZone(): DateTimeZone =
        Pref.getHomeTimeZone()?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() } ?: DateTimeZone.getDefault()

    override fun getState(): TimeNowUseCase.TimeState =
        offsetMillis?.let { TimeNowUseCase.TimeState.SyncedTimeState(it, tolerance) }
            ?: TimeNowUseCase.TimeState.NotSyncedTimeState

    override fun reset() {
        offsetMillis = null
    }
}
