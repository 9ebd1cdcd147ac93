/*
 * Supplies the current time and today's day key from the app's time use case. It falls back to the
 * system clock and the default zone when no App instance is available.
 */
package com.ut.eld.shared

import com.ut.eld.App
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object DateTimeUtil {
    /** Day keys (profiles, HOS days) are "yyyy-MM-dd" in the home time zone. */
    const val DAY_KEY_PATTERN = "yyyy-MM-dd"

    /** Now by the app's clock, in UTC. */
    @JvmStatic
    fun utcNow(): DateTime = App.getInstanceOrNull()?.timeUseCase?.now() ?: DateTime.now(DateTimeZone.UTC)

    /** Today's day key in the home time zone. */
    @JvmStatic
    fun homeTimeNowAsStringKey(): String {
        val zone = App.getInstanceOrNull()?.timeUseCase?.homeZone() ?: DateTimeZone.getDefault()
        // 02:00 UTC still gives the previous day's key in a zone west of UTC.
        return utcNow().withZone(zone).toString(DAY_KEY_PATTERN)
    }
}
