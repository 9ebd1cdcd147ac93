/*
 * Supplies the current instant in UTC as text for stamping records.
 */
package app.core

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TimeUtils {
    /** Now in UTC as ISO-8601 text, e.g. "2024-05-01T10:00:00.000Z". */
    @JvmStatic
    fun currentTimestamp(): String? = DateTime.now(DateTimeZone.UTC).toString()
}
