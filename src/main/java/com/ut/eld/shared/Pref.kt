/*
 * Keeps the app's settings as typed key/value pairs in one SharedPreferences file. Every getter
 * and setter goes through the prefs getter, so no state is held here between calls. Setters stage
 * one or two values on an editor and commit them with apply(). Getters return a fixed fallback
 * when a key was never written: -1 for the driver id, false for the flag, the empty string for the
 * session id and null for the vehicle and zone values.
 */
package com.ut.eld.shared

import android.content.Context
import android.content.SharedPreferences
import com.ut.eld.App

/** The app's settings, in the App's default SharedPreferences. */
object Pref {
    private const val KEY_DRIVER_ID = "driver_id"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_PASSWORD = "password"
    private const val KEY_WAITING_PC_CONFIRMATION = "waiting_pc_confirmation"
    private const val KEY_SELECTED_VEHICLE_ID = "selected_vehicle_id"
    private const val KEY_VEHICLE_NAME = "vehicle_name"
    private const val KEY_HOME_TIME_ZONE = "home_time_zone"

    /**
     * Looked up again on every access, so App.getInstance() must already exist before any call.
     * packageName + "_preferences" is the file name that PreferenceManager uses for the default
     * preferences.
     */
    private val prefs: SharedPreferences
        get() = App.getInstance().let { it.getSharedPreferences(it.packageName + "_preferences", Context.MODE_PRIVATE) }

    /** The logged-in driver's id, -1 when none. */
    @JvmStatic
    fun getDriverIdL(): Long = prefs.getLong(KEY_DRIVER_ID, -1L)

    /**
     * apply() makes the new value visible to the getters at once and writes it to disk in the
     * background. A later get in the same process therefore sees it even before the write
     * finishes.
     */
    @JvmStatic
    fun setDriverId(driverId: Long) = prefs.edit().putLong(KEY_DRIVER_ID, driverId).apply()

    /**
     * The Elvis fallback means callers never see null here, even for a stored null.
     */
    @JvmStatic
    fun getSessionId(): String = prefs.getString(KEY_SESSION_ID, "") ?: ""

    @JvmStatic
    fun saveSessionId(sessionId: String) = prefs.edit().putString(KEY_SESSION_ID, sessionId).apply()

    @JvmStatic
    fun setDriverCredentials(userName: String, password: String) =
        prefs.edit().putString(KEY_USER_NAME, userName).putString(KEY_PASSWORD, password).apply()

    @JvmStatic
    fun setIsWaitingForPcConfirmation(waiting: Boolean) =
        prefs.edit().putBoolean(KEY_WAITING_PC_CONFIRMATION, waiting).apply()

    /**
     * False until the flag has been written at least once.
     */
    @JvmStatic
    fun isWaitingForPcConfirmation(): Boolean = prefs.getBoolean(KEY_WAITING_PC_CONFIRMATION, false)

    @JvmStatic
    fun getSelectedVehicleId(): String? = prefs.getString(KEY_SELECTED_VEHICLE_ID, null)

    /**
     * Passing null to putString removes the key, so getSelectedVehicleId returns null afterwards.
     */
    @JvmStatic
    fun setSelectedVehicleId(vehicleId: String?) = prefs.edit().putString(KEY_SELECTED_VEHICLE_ID, vehicleId).apply()

    @JvmStatic
    fun getVehicleName(): String? = prefs.getString(KEY_VEHICLE_NAME, null)

    /** The home terminal time zone id (e.g. "America/Chicago"), or null for the device's zone. */
    @JvmStatic
    fun getHomeTimeZone(): String? = prefs.getString(KEY_HOME_TIME_ZONE, null)
}
