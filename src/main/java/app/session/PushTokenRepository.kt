/*
 * Keeps one random UUID per installation in private shared preferences and hands it out as the
 * push token.
 */
package app.session

import android.content.Context
import java.util.UUID

/** This installation's push token: made once, then kept (no push service runs here). */
class PushTokenRepository(context: Context) {
    private val prefs = context.getSharedPreferences("push_token", Context.MODE_PRIVATE)

    /**
     * The first call stores a new UUID, and apply writes it asynchronously.
     */
    fun getPushToken(): String? =
        prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "token"
    }
}
