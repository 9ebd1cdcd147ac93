package eventmodel

/** An ELD event's kind is its DutyStatus (one enum for duty, session and malfunction/diagnostic events). */
typealias EventType = status.DutyStatus
