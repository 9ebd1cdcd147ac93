/*
 * Holds the current session's state in memory only, in volatile fields so that readers on other
 * threads see the latest write. The driver id is read from Pref instead.
 */
package com.ut.eld.data

import android.location.Location
import app.vehicles.domain.Vehicle
import com.ut.eld.shared.Pref
import events.Event

/** What the app holds in memory about the logged-in user. */
object UserData {
    @Volatile
    var currentDutyEvent: Event? = null

    @Volatile
    var lastLocation: Location? = null

    @Volatile
    var currentVehicle: Vehicle = Vehicle.NONE

    @Volatile
    var currentVin: String = ""

    /** True while nothing is loaded (after [clear]). */
    @Volatile
    var empty: Boolean = true

    /** The current vehicle's id, -1 when none. */
    val currentVehicleId: Long get() = currentVehicle.id

    @JvmStatic
    fun getDriverId(): Long = Pref.getDriverIdL()

    /**
     * Resets each field separately, so a reader on another thread can briefly see a partly cleared
     * state.
     */
    fun clear() {
        currentDutyEvent = null
        lastLocation = null
        currentVehicle = Vehicle.NONE
        currentVin = ""
        empty = true
    }
}
