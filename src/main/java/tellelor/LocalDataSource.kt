package tellelor

import com.ut.eld.view.chat.core.room.EldEventDao
import com.ut.eld.view.chat.core.room.EldEventEntity
import session.Session

/** The ELD events table, read by session (driver). */
class LocalDataSource(private val dao: EldEventDao) {
    fun getNotSyncedEvents(session: Session): List<EldEventEntity> = dao.getAllUnsynced(session.id)
}
