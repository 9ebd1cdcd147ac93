/*
 * Maps each duty status to the FMCSA event type it is uploaded under.
 */
package events

import status.DutyStatus

/** ELD event categories (FMCSA event types). */
object EldEvents {
    const val DutyCategory = 1
    const val LoginCategory = 5
    /** Malfunction and diagnostic events. */
    const val EventCategory = 7

    /**
     * Personal conveyance and yard moves share 3, and engine power events share 6. Every other
     * status falls to the duty category.
     */
    fun categoryOf(status: DutyStatus): Int = when (status) {
        DutyStatus.SessionLogin, DutyStatus.SessionLogout -> LoginCategory
        DutyStatus.PersonalConveyance, DutyStatus.YardMove -> 3
        DutyStatus.EnginePowerUp, DutyStatus.EnginePowerDown -> 6
        DutyStatus.MalfunctionLogged, DutyStatus.MalfunctionCleared,
        DutyStatus.DiagnosticLogged, DutyStatus.DiagnosticCleared -> EventCategory
        else -> DutyCategory
    }
}
