package session

import com.ut.eld.shared.Pref
import connection.ConnectionState
import geo.GeoDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The session kept in Pref (driver id, session id, selected vehicle), observable as a flow. */
class SessionDataUseCaseImpl : SessionDataUseCase {
    private val state = MutableStateFlow(Session(Pref.getDriverIdL(), Pref.getSessionId()))

    override fun driverId(): Long = state.value.id

    override fun currentDriverId(): Long = state.value.id

    override val vehicleId: Long get() = selectedVehicleId()

    override fun selectedVehicleId(): Long = Pref.getSelectedVehicleId()?.toLongOrNull() ?: -1L

    override fun currentSessionId(): String = state.value.sessionId

    override fun getSession(): Session = state.value

    override fun sessionFlow(): StateFlow<Session> = state

    override fun getLocationSource(): String =
        (GeoDefaults.locationState as? ConnectionState.Connected)?.model?.name ?: "Phone"

    @Synchronized
    override fun setSessionId(sessionId: String) {
        Pref.saveSessionId(sessionId)
        state.value = state.value.copy(sessionId = sessionId)
    }

    @Synchronized
    override fun setDriverId(driverId: Long) {
        Pref.setDriverId(driverId)
        state.value = state.value.copy(id = driverId)
    }

    @Synchronized
    override fun clear() {
        Pref.setDriverId(-1L)
        Pref.saveSessionId("")
        state.value = Session(-1L, "")
    }
}
