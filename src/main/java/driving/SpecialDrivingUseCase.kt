/*
 * Holds the special driving mode as a StateFlow seeded from preferences at construction.
 */
package driving

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The special driving mode (personal conveyance, yard moves) in force, kept across restarts. */
class SpecialDrivingUseCase(context: Context) {
    private val prefs = context.getSharedPreferences("special_driving", Context.MODE_PRIVATE)
    /**
     * A missing or unrecognised stored name starts the flow at None.
     */
    private val status = MutableStateFlow(
        SpecialDrivingStatus.values().firstOrNull { it.name == prefs.getString(KEY, null) } ?: SpecialDrivingStatus.None
    )

    fun drivingStatus(): StateFlow<SpecialDrivingStatus> = status

    fun set(value: SpecialDrivingStatus) {
        // Saved before the flow updates, so a collector reacting to the new value finds it already
        // stored.
        prefs.edit().putString(KEY, value.name).apply()
        status.value = value
    }

    fun clear() = set(SpecialDrivingStatus.None)

    private companion object {
        const val KEY = "status"
    }
}
