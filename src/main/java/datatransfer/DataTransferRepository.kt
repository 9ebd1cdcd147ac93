/*
 * Persists the data-transfer check's last, next and success times in private preferences, taking
 * the current time from the caller's clock.
 */
package datatransfer

import android.content.Context

/**
 * Data-transfer check times kept in preferences across restarts. A last-check time of -1 means no failure
 * is pending: storing it records now as the last success. A failure stored with no success on record
 * becomes the baseline the three-day malfunction rule counts from.
 */
class DataTransferRepository(context: Context, private val nowMillis: () -> Long) {
    private val prefs = context.getSharedPreferences("data_transfer", Context.MODE_PRIVATE)

    fun lastCheckMillis(): Long = prefs.getLong(LAST_CHECK, -1L)
    fun lastSuccessMillis(): Long = prefs.getLong(LAST_SUCCESS, -1L)

    fun setLastCheckMillis(millis: Long) {
        val edit = prefs.edit().putLong(LAST_CHECK, millis)
        // Example: a check fails at 1,000 with no success stored, so last_success becomes 1,000. A
        // later failure at 2,000 leaves it at 1,000, and storing -1 then sets it to nowMillis().
        if (millis == -1L) edit.putLong(LAST_SUCCESS, nowMillis())
        else if (lastSuccessMillis() == -1L) edit.putLong(LAST_SUCCESS, millis)
        edit.apply()
    }

    fun setNextCheckMillis(millis: Long) = prefs.edit().putLong(NEXT_CHECK, millis).apply()

    private companion object {
        const val LAST_CHECK = "last_check"
        const val NEXT_CHECK = "next_check"
        const val LAST_SUCCESS = "last_success"
    }
}
