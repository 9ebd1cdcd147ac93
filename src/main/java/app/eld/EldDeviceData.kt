/*
 * Holds one timestamped snapshot of vehicle readings, and offers a shared placeholder whose
 * numbers are -1 and whose states are Na.
 */
package app.eld

import location.LocationInfo
import telemetry.EngineState
import telemetry.MotionState

data class EldDeviceData(
    val speed:Double,
    val rpm:Double,
    val odometer:Double,
    val engineHours:Double,
    val vin:String,
    val location: LocationInfo?,
    val engineState:EngineState,
    val motionState:MotionState,
    val timeStamp:Long) {


    companion object {
        /**
         * Built once when the companion is initialized, so empty() always returns this same
         * instance and its timestamp never updates.
         */
        private val EMPTY = EldDeviceData(
            speed       = -1.00,
            rpm         = -1.00,
            odometer    = -1.00,
            engineHours = -1.00,
            vin         = "",
            location    = null,
            engineState = EngineState.Na,
            motionState = MotionState.Na,
            timeStamp   = System.currentTimeMillis()
        )


        fun empty() = EMPTY


    }
}
