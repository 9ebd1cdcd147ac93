/*
 * Reads and writes adapter settings, the shutdown snapshot and stored adapter configurations in
 * one private preferences file, each under its own key. Every call looks the preferences up again
 * through App.getInstance(), so App must exist before any of these run. Writes go through apply(),
 * so they return at once and reach disk later, while a read right after already sees the new
 * value.
 */
package core

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.ut.eld.App

/** Adapter and device settings kept in the App's "device_settings" preferences. */
object DeviceSettings {
    private const val KEY_SHUT_DOWN = "shut_down"
    private const val KEY_SHUT_DOWN_WHILE_DRIVING = "shut_down_while_driving"
    private const val KEY_SHUTDOWN_MILLIS = "shutdown_millis"
    private const val KEY_SHUTDOWN_LAT = "shutdown_lat"
    private const val KEY_SHUTDOWN_LNG = "shutdown_lng"
    private const val KEY_SHUTDOWN_ENGINE_HOURS = "shutdown_engine_hours"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_ADDRESS = "device_address"
    private const val KEY_AUTO_DETECT = "auto_detect"
    private const val KEY_FILTER_ODOMETER = "filter_odometer"
    private const val KEY_FIXED_LOCATION = "fixed_location"
    /**
     * Put in front of every storeConfig and readStored key, so config entries cannot collide with
     * the fixed keys above.
     */
    private const val CONFIG_PREFIX = "config_"

    private val prefs: SharedPreferences
        get() = App.getInstance().getSharedPreferences("device_settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun setShutDown(value: Boolean) = prefs.edit().putBoolean(KEY_SHUT_DOWN, value).apply()

    @JvmStatic
    fun setShutDownWhileDriving(value: Boolean) = prefs.edit().putBoolean(KEY_SHUT_DOWN_WHILE_DRIVING, value).apply()

    /**
     * False until setShutDownWhileDriving stores otherwise.
     */
    @JvmStatic
    fun isShutDownWhileDriving(): Boolean = prefs.getBoolean(KEY_SHUT_DOWN_WHILE_DRIVING, false)

    /**
     * Latitude and longitude are saved as strings because SharedPreferences has no double type,
     * and toString keeps every digit. Engine hours are narrowed to Float. All four values go in
     * one edit, so they are applied together.
     */
    @JvmStatic
    fun saveShutdownState(millis: Long, latitude: Double, longitude: Double, engineHours: Float) {
        prefs.edit()
            .putLong(KEY_SHUTDOWN_MILLIS, millis)
            .putString(KEY_SHUTDOWN_LAT, latitude.toString())
            .putString(KEY_SHUTDOWN_LNG, longitude.toString())
            .putFloat(KEY_SHUTDOWN_ENGINE_HOURS, engineHours)
            .apply()
    }

    /** The shutdown time saved by [saveShutdownState], or -1. */
    @JvmStatic
    fun shutdownMillis(): Long = prefs.getLong(KEY_SHUTDOWN_MILLIS, -1L)

    /** Remembers the adapter in use (its id and Bluetooth address). */
    @JvmStatic
    fun setDevice(deviceId: String, address: String) =
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).putString(KEY_DEVICE_ADDRESS, address).apply()

    /**
     * An empty string, not null, stands for no remembered adapter.
     */
    @JvmStatic
    fun getDeviceId(): String = prefs.getString(KEY_DEVICE_ID, "") ?: ""

    @JvmStatic
    fun getDeviceAddress(): String = prefs.getString(KEY_DEVICE_ADDRESS, "") ?: ""

    /** The config payload stored under [key], or null when none is stored. */
    @JvmStatic
    fun readStored(key: String): ByteArray? =
        prefs.getString(CONFIG_PREFIX + key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    /**
     * Stored as Base64 without line breaks, the form readStored decodes.
     */
    @JvmStatic
    fun storeConfig(key: String, payload: ByteArray) =
        prefs.edit().putString(CONFIG_PREFIX + key, Base64.encodeToString(payload, Base64.NO_WRAP)).apply()

    /**
     * Defaults to true, so auto-detection is on until it is switched off.
     */
    @JvmStatic
    fun isAutoDetect(): Boolean = prefs.getBoolean(KEY_AUTO_DETECT, true)

    @JvmStatic
    fun setAutoDetect(value: Boolean) = prefs.edit().putBoolean(KEY_AUTO_DETECT, value).apply()

    @JvmStatic
    fun isFilterOdometer(): Boolean = prefs.getBoolean(KEY_FILTER_ODOMETER, false)

    @JvmStatic
    fun isFixedLocation(): Boolean = prefs.getBoolean(KEY_FIXED_LOCATION, false)
}
