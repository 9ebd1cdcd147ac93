package session

import kotlinx.coroutines.flow.Flow

/** The logged-in session: driver id, session id and the selected vehicle. */
interface SessionDataUseCase {
    /** The driver id, -1 when nobody is logged in. */
    fun driverId(): Long

    /** Same as [driverId]. */
    fun currentDriverId(): Long

    /** The selected vehicle's id, -1 when none. */
    val vehicleId: Long

    /** Same as [vehicleId]. */
    fun selectedVehicleId(): Long

    fun currentSessionId(): String

    fun getSession(): Session

    /** The current session, then each change. */
    fun sessionFlow(): Flow<Session>

    /** Where locations come from: the connected adapter's flavor name, or "Phone". */
    fun getLocationSource(): String

    fun setSessionId(sessionId: String)

    fun setDriverId(driverId: Long)

    /** Forgets driver and session. */
    fun clear()
}

/** A session: [id] is the driver id, [sessionId] the server's session id. */
data class Session(val id: Long, val sessionId: String)
