package status

/** A driver's duty status, and the other ELD events recorded with one. */
enum class DutyStatus {
    OffDuty, Sleeper, Driving, DutyOn, PersonalConveyance, YardMove,
    SessionLogin, SessionLogout, EnginePowerUp, EnginePowerDown,
    MalfunctionLogged, MalfunctionCleared, DiagnosticLogged, DiagnosticCleared
}
