package mdcheck

/** Outcome of a malfunction/diagnostic check: nothing changed, the event cleared, or it was logged. */
enum class CheckResult { Na, Cleared, Logged }
