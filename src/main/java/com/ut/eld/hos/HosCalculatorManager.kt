/*
 * Rebuilds the per-day driving and on-duty totals for the session's driver from stored duty
 * events, replacing that driver's rows in the HOS table. recalculate first reconstructs the status
 * in force at the start of the window. It then slices each status interval across the day
 * boundaries. days reads the stored rows back and formats them, so it shows fresh values only
 * after recalculate has run.
 */
package com.ut.eld.hos

import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.room.EldDatabase
import com.ut.eld.view.chat.core.room.HosValues
import com.ut.eld.view.main.view.EldDay
import session.SessionDataUseCase
import status.DutyStatus
import time.TimeNowUseCase
import java.util.Locale

/**
 * Computes the driver's per-day HOS totals (driving, on duty) from the duty status events of the
 * ELD events table for the last [dayCount] home-zone days, today included, into the HOS table.
 */
class HosCalculatorManager(
    private val database: EldDatabase,
    private val sessionDataUseCase: SessionDataUseCase,
    private val timeUseCase: TimeNowUseCase,
    private val dayCount: Int = 8,
) : Loggable {

    fun recalculate(): List<HosValues> {
        val driverId = sessionDataUseCase.driverId()
        val zone = timeUseCase.homeZone()
        val now = timeUseCase.now().millis
        // The window covers dayCount dates ending today in the home zone. With 8, it starts seven
        // days before today.
        val firstDay = timeUseCase.now().withZone(zone).toLocalDate().minusDays(dayCount - 1)
        // There are dayCount+1 boundaries, and day d spans dayStarts[d] to dayStarts[d+1].
        // Computing each start in the zone keeps 23- and 25-hour DST days correct.
        val dayStarts = (0..dayCount).map { firstDay.plusDays(it).toDateTimeAtStartOfDay(zone).millis }
        val from = dayStarts.first()
        val dao = database.eldEventDao()

        // The status in force when the first day starts, then every status change up to now.
        val initial = generateSequence(dao.lastEventBefore(driverId, from)) { dao.lastEventBefore(driverId, it.time) }
            .firstOrNull { it.status in DUTY_STATUSES }
        // The carried-over status is moved to the window start, so time before the window is never
        // counted.
        val changes = listOfNotNull(initial?.copy(time = from)) +
            dao.dutyEvents(driverId, from, now + 1).filter { it.status in DUTY_STATUSES }

        val driving = LongArray(dayCount)
        val onDuty = LongArray(dayCount)
        // Index d of each array holds milliseconds for day d. OffDuty, Sleeper and
        // PersonalConveyance events still end the previous interval but add to neither total.
        changes.forEachIndexed { i, event ->
            val totals = when (event.status) {
                DutyStatus.Driving -> driving
                DutyStatus.DutyOn, DutyStatus.YardMove -> onDuty
                else -> return@forEachIndexed
            }
            // Each interval runs until the next status change, and the last one runs until now.
            val end = changes.getOrNull(i + 1)?.time ?: now
            // A status that spans midnight counts on each day for the part that falls in it.
            for (day in 0 until dayCount) {
                // Driving from 23:00 to 01:00 gives day d one hour and day d+1 one hour. A zero or
                // negative overlap means the interval misses that day.
                val overlap = minOf(end, dayStarts[day + 1]) - maxOf(event.time, dayStarts[day])
                if (overlap > 0) totals[day] += overlap
            }
        }

        val values = (0 until dayCount).map {
            // Only the last index, today, is marked incomplete. Day keys are ISO LocalDate
            // strings, matching DAY_KEY_PATTERN.
            HosValues(driverId, firstDay.plusDays(it).toString(), driving[it], onDuty[it], isCompleted = it < dayCount - 1)
        }
        // Clearing and inserting inside one transaction means readers never see the driver with no
        // rows in between.
        database.runInTransaction {
            database.hosDao().clearDriver(driverId)
            database.hosDao().insert(values)
        }
        log("recalculated ${values.size} days for driver $driverId from ${changes.size} status events")
        return values
    }

    /** The stored HOS values of the current driver as days of the strip. */
    fun days(): List<EldDay> = database.hosDao().findByDriverId(sessionDataUseCase.driverId()).map { it.toEldDay() }

    companion object {
        const val ACTION_HOS_REFRESHED = "ACTION_HOS_REFRESHED"
        const val ARG_REQUEST_KEY = "ARG_REQUEST_KEY"

        private val DUTY_STATUSES = setOf(
            DutyStatus.OffDuty, DutyStatus.Sleeper, DutyStatus.Driving, DutyStatus.DutyOn,
            DutyStatus.PersonalConveyance, DutyStatus.YardMove,
        )

        fun HosValues.toEldDay(): EldDay {
            // Integer division truncates: 125999 ms gives 2 minutes, shown as 0:02, and 605
            // minutes shows as 10:05.
            val minutes = workedMillis / 60_000
            return EldDay(
                dateKey = dateKey,
                displayDate = org.joda.time.LocalDate.parse(dateKey).toString("EEE MM/dd", Locale.US),
                isCompleted = isCompleted,
                workedTotal = String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60),
            )
        }
    }
}
