/*
 * Keeps a change log of engine state and location availability and measures how long each
 * combination lasted. record adds a row only when something changes, and getDuration sums the
 * spans between consecutive rows, clipped to the window and to the saved check time.
 */
package eld.location

import android.content.Context
import org.joda.time.DateTime
import telemetry.EngineState

/** Location availability per engine state over time (location_states table), and the last check time. */
class LocationStateRepository(private val dao: LocationStateDao, context: Context) {
    private val prefs = context.getSharedPreferences("location_state", Context.MODE_PRIVATE)

    /** Stores a new state row when the engine state or location availability changed. */
    fun record(time: DateTime, engineState: EngineState, hasLocation: Boolean) {
        val latest = dao.latest()
        if (latest == null || latest.engineState != engineState || latest.hasLocation != hasLocation) {
            dao.insert(LocationStateEntity(time = time.millis, engineState = engineState, hasLocation = hasLocation))
        }
    }

    /**
     * Milliseconds within [from, to), and after the last saved check time, spent in [engineState] with a
     * location ([withLocation] true) or without one ([withLocation] false).
     */
    fun getDuration(from: DateTime, to: DateTime, engineState: EngineState, withLocation: Boolean): Long {
        val since = maxOf(from.millis, prefs.getLong("last_check", 0L))
        val rows = dao.statesIn(since, to.millis)
        // Example: since is 1,000 and to is 2,000, with rows at 500 (PowerOn, fix) and 1,500
        // (PowerOff, fix). PowerOn with a fix gives 1,500 - 1,000 = 500.
        return rows.withIndex().sumOf { (i, row) ->
            val start = maxOf(row.time, since)
            val end = rows.getOrNull(i + 1)?.time ?: to.millis
            // When the saved check time lies past to, every span is negative and counts as zero.
            if (row.engineState == engineState && row.hasLocation == withLocation) maxOf(0L, end - start) else 0L
        }
    }

    fun saveCheckTime(time: DateTime) = prefs.edit().putLong("last_check", time.millis).apply()
}
