/*
 * Writes malfunction and diagnostic rows only when they change a code's state. log and clear check
 * the latest row first, so logging an active code or clearing an inactive one writes nothing.
 * logMalfunction and logCleared skip that check and always write.
 */
package datatransfer

import com.ut.eld.md.model.MdEventCode
import events.DutyEvent
import events.EldEvents
import events.EldEventsRepository
import org.joda.time.DateTime
import time.TimeNowUseCase

/** Logs and clears malfunction / diagnostic events in the ELD events table. A null time means now. */
class LogMdEventUseCase(
    private val eventsRepository: EldEventsRepository,
    private val timeNow: TimeNowUseCase,
) {
    /** Logs [code] unless it is already active; true when a row was written. */
    suspend fun log(code: MdEventCode, message: String, time: DateTime?): Boolean {
        if (eventsRepository.hasActiveEvent(EldEvents.EventCategory, code)) return false
        logMalfunction(code, message, time ?: timeNow.now())
        return true
    }

    /** Clears [code] when it is active; true when a row was written. */
    suspend fun clear(code: MdEventCode, time: DateTime?): Boolean {
        if (!eventsRepository.hasActiveEvent(EldEvents.EventCategory, code)) return false
        logCleared(code, time ?: timeNow.now())
        return true
    }

    /**
     * The latest row for the code, logged or cleared, or null when the code has no row.
     */
    fun latestEvent(code: MdEventCode.DiagnosticCode): DutyEvent? = eventsRepository.latestMdEvent(code)

    fun logCleared(code: MdEventCode, time: DateTime) {
        // A cleared row carries no comment; the message is kept only on logged rows.
        eventsRepository.saveMdEvent(code, cleared = true, comment = "", time = time)
    }

    fun logMalfunction(code: MdEventCode, message: String, time: DateTime) {
        eventsRepository.saveMdEvent(code, cleared = false, comment = message, time = time)
    }
}
