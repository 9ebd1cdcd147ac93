package com.ut.eld.view.chat.core.room

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import status.DutyStatus

/** One ELD event: duty status change, session login/logout, or malfunction/diagnostic event. */
@Entity(tableName = "eld_events", indices = [Index("driverId")])
data class EldEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val driverId: Long,
    val status: DutyStatus,
    /** MdEventCode name, for malfunction and diagnostic rows. */
    val mdCode: String? = null,
    val time: Long,
    val comment: String = "",
    val location: String? = null,
    val needsSync: Boolean = true,
) {
    /** Method form read through tellelor.LocalDataSource. */
    fun getEventType(): DutyStatus = status
}
