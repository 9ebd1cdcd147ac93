/*
 * Reads and writes ELD event rows and stamps each new row with the session's driver id.
 * Malfunction and diagnostic rows are keyed by the code's enum name, and their status comes from
 * MdEventMapper.
 */
package events

import com.ut.eld.md.model.MdEventCode
import com.ut.eld.view.chat.core.room.EldEventDao
import com.ut.eld.view.chat.core.room.EldEventEntity
import mapping.MdEventMapper
import org.joda.time.DateTime
import session.SessionDataUseCase
import status.DutyStatus

/** Reads and writes the ELD events table. */
class EldEventsRepository(
    private val dao: EldEventDao,
    private val sessionDataUseCase: SessionDataUseCase,
) {
    /** True when the latest row of [code] in [category] logs it (not cleared). */
    suspend fun hasActiveEvent(category: Int, code: MdEventCode): Boolean {
        val latest = dao.latestMdEvent(code.name()) ?: return false
        // Active means the latest row's status equals the one MdEventMapper gives for the code
        // alone and falls in the requested category. A cleared row, or a row in another category,
        // gives false.
        return EldEvents.categoryOf(latest.status) == category && latest.status == MdEventMapper.map(code)
    }

    fun latestMdEvent(code: MdEventCode): DutyEvent? = dao.latestMdEvent(code.name())?.let {
        DutyEvent(it.id, it.status, it.mdCode, DateTime(it.time), it.comment)
    }

    fun saveMdEvent(code: MdEventCode, cleared: Boolean, comment: String, time: DateTime): EldEventEntity =
        save(MdEventMapper.map(code, cleared), time, comment, null, code.name())

    /** Inserts the row and returns it with its id. */
    fun save(status: DutyStatus, time: DateTime, comment: String, location: String?, mdCode: String? = null): EldEventEntity =
        EldEventEntity(
            driverId = sessionDataUseCase.driverId(), status = status, mdCode = mdCode,
            time = time.millis, comment = comment, location = location,
        ).let { it.copy(id = dao.insert(it)) }

    /** The driver's events, oldest first. */
    fun events(driverId: Long = sessionDataUseCase.driverId()): List<EldEventEntity> =
        dao.dutyEvents(driverId, 0, Long.MAX_VALUE)

    /**
     * MdEventCode values are enums, and their names are the keys stored in mdCode.
     */
    private fun MdEventCode.name(): String = (this as Enum<*>).name
}
