package records

/** Kind of a stored adapter record, by the adapter's event code. */
enum class EventType(val code: Int) {
    Unknown(0),
    StartEngine(1),
    StopEngine(2),
    StartDriving(3),
    StopDriving(4);

    companion object {
        /** The type with [code], or Unknown. */
        @JvmStatic
        fun fromCode(code: Int): EventType = entries.firstOrNull { it.code == code } ?: Unknown
    }
}
